/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context;

import org.mule.api.MuleContext;
import org.mule.api.config.MuleConfiguration;

public interface MuleContextBuilder
{
    void setMuleConfiguration(MuleConfiguration configuration);

    MuleContext buildMuleContext();
}
