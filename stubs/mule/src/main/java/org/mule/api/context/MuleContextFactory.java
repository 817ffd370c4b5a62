/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context;

import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationBuilder;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.InitialisationException;

public interface MuleContextFactory
{
    MuleContext createMuleContext(ConfigurationBuilder configurationBuilder, MuleContextBuilder contextBuilder)
        throws InitialisationException, ConfigurationException;
}
