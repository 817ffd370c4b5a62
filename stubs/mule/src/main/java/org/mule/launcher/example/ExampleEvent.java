/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;

/**
 * A message going through a flow.
 */
public class ExampleEvent implements MuleEvent
{
    private final MuleMessage message;
    private final FlowConstruct flowConstruct;

    public ExampleEvent(MuleMessage message, FlowConstruct flowConstruct)
    {
        this.message = message;
        this.flowConstruct = flowConstruct;
    }

    @Override
    public MuleMessage getMessage()
    {
        return message;
    }

    @Override
    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }
}
