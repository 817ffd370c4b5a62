/*
 * Names any processor that is also a NamedObject by its getName value; a null name passes control
 * to the next extractor in the list.
 */
package com.garletia.mmc.agent.flow.name;

import org.mule.api.NamedObject;
import org.mule.api.processor.MessageProcessor;

public class NamedObjectNameExtractor implements MessageProcessorNameExtractor
{

    public Class<?> getApplicableType()
    {
        return NamedObject.class;
    }

    public String extract(MessageProcessor messageProcessor)
    {
        return NamedObject.class.cast(messageProcessor).getName();
    }
}
