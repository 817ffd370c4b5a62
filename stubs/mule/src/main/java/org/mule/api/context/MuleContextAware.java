/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context;

import org.mule.api.MuleContext;

public interface MuleContextAware
{
    void setMuleContext(MuleContext context);
}
