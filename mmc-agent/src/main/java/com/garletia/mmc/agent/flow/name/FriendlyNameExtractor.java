/*
 * Names any MessageProcessor through FriendlyNameHelper.getFriendlyName. A null result lets
 * MessageProcessorNameExtractors.extractName move on to the next extractor.
 */
package com.garletia.mmc.agent.flow.name;

import com.garletia.mmc.agent.util.FriendlyNameHelper;

import org.mule.api.processor.MessageProcessor;

public class FriendlyNameExtractor implements MessageProcessorNameExtractor
{

    public Class<?> getApplicableType()
    {
        return MessageProcessor.class;
    }

    public String extract(MessageProcessor messageProcessor)
    {
        return FriendlyNameHelper.getFriendlyName(messageProcessor);
    }
}
