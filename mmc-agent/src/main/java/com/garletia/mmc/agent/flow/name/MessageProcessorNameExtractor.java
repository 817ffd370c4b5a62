/*
 * Strategy for naming a MessageProcessor, used only for instances of the declared applicable type.
 */
package com.garletia.mmc.agent.flow.name;

import org.mule.api.processor.MessageProcessor;

public interface MessageProcessorNameExtractor
{

    Class<?> getApplicableType();

    String extract(MessageProcessor messageProcessor);
}
