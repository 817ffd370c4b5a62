/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import org.mule.api.construct.FlowConstruct;

public interface MuleEvent
{
    MuleMessage getMessage();

    FlowConstruct getFlowConstruct();
}
