/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context;

import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.MuleContextBuilder;
import org.mule.config.DefaultMuleConfiguration;

public class DefaultMuleContextBuilder implements MuleContextBuilder
{
    private MuleConfiguration configuration;

    @Override
    public void setMuleConfiguration(MuleConfiguration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public MuleContext buildMuleContext()
    {
        // This stub only accepts a configuration. Mule's builder also takes a lifecycle manager, a
        // notification manager, work managers and other parts through its setters.
        return new DefaultMuleContext(configuration != null ? configuration : new DefaultMuleConfiguration());
    }
}
