/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context;

import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationBuilder;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextBuilder;
import org.mule.api.context.MuleContextFactory;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.builders.DefaultsConfigurationBuilder;

/**
 * Builds a context, initialises it and configures it with the defaults and then the given builder.
 */
public class DefaultMuleContextFactory implements MuleContextFactory
{
    @Override
    public MuleContext createMuleContext(ConfigurationBuilder configurationBuilder, MuleContextBuilder contextBuilder)
        throws InitialisationException, ConfigurationException
    {
        MuleContext muleContext = contextBuilder.buildMuleContext();
        muleContext.initialise();
        new DefaultsConfigurationBuilder().configure(muleContext);
        configurationBuilder.configure(muleContext);
        return muleContext;
    }
}
