/*
 * Names Java components by the simple class name of their object type, so a component of type
 * OrderService becomes "component (OrderService)".
 */
package com.garletia.mmc.agent.flow.name;

import org.mule.api.component.JavaComponent;
import org.mule.api.processor.MessageProcessor;

public class JavaComponentNameExtractor implements MessageProcessorNameExtractor
{

    public Class<?> getApplicableType()
    {
        return JavaComponent.class;
    }

    public String extract(MessageProcessor messageProcessor)
    {
        String objectType = JavaComponent.class.cast(messageProcessor).getObjectType().getSimpleName();
        return "component (" + objectType + ")";
    }
}
