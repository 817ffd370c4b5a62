/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.tracking.event;

import java.util.Map;

import org.mule.api.processor.MessageProcessor;

/**
 * The step of a flow that raises a business event of the given name and meta data.
 */
public class EventMessageProcessor implements MessageProcessor
{
    private final String name;
    private final Map<String, String> metaDatas;

    public EventMessageProcessor(String name, Map<String, String> metaDatas)
    {
        this.name = name;
        this.metaDatas = metaDatas;
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getMetaDatas()
    {
        return metaDatas;
    }
}
