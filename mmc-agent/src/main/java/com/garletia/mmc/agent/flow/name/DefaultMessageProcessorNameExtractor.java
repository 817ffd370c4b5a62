/*
 * Catch-all name extractor that applies to any MessageProcessor and names it after its class.
 */
package com.garletia.mmc.agent.flow.name;

import org.mule.api.processor.MessageProcessor;

public class DefaultMessageProcessorNameExtractor implements MessageProcessorNameExtractor
{

    public Class<?> getApplicableType()
    {
        return MessageProcessor.class;
    }

    public String extract(MessageProcessor messageProcessor)
    {
        // Anonymous classes have an empty simple name, so the binary name after the last dot is
        // used instead; for example, com.x.Outer$1 gives Outer$1.
        if (messageProcessor.getClass().isAnonymousClass())
        {
            String className = messageProcessor.getClass().getName();
            return className.substring(className.lastIndexOf('.') + 1);
        }
        else
        {
            return messageProcessor.getClass().getSimpleName();
        }
    }
}
