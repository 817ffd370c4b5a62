/*
 * Static helpers that pick a display name for a message processor and check whether its class is
 * on the untracked list.
 */
package com.garletia.mmc.agent.flow.name;

import java.util.List;
import java.util.Set;

import org.mule.api.processor.MessageProcessor;

public final class MessageProcessorNameExtractors
{
    private MessageProcessorNameExtractors()
    {
    }

    public static String extractName(MessageProcessor messageProcessor, List<MessageProcessorNameExtractor> messageProcessorNameExtractors)
    {
        // List order sets priority: the first extractor whose type matches and which returns a
        // non-null name wins. Specific extractors must come before catch-all MessageProcessor
        // ones.
        for (MessageProcessorNameExtractor messageProcessorNameExtractor : messageProcessorNameExtractors)
        {
            Class<?> applicableType = messageProcessorNameExtractor.getApplicableType();
            if (applicableType.isInstance(messageProcessor))
            {
                String name = messageProcessorNameExtractor.extract(messageProcessor);
                // A null name means the extractor declines, and the search goes on instead of
                // returning null.
                if (name == null)
                {
                    continue;
                }
                return name;
            }
        }
        // Reached when the list is empty or every matching extractor returned null.
        throw new IllegalArgumentException("Cannot find a " + MessageProcessorNameExtractor.class.getSimpleName() + " for <" + messageProcessor + ">");
    }

    public static boolean isInternal(MessageProcessor messageProcessor, Set<String> notTrackedMessageProcessor)
    {
        // Matching uses the exact fully qualified runtime class name, so subclasses of a listed
        // class are still tracked.
        String processorClassName = messageProcessor.getClass().getName();
        return notTrackedMessageProcessor.contains(processorClassName);
    }
}
