/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import java.util.function.UnaryOperator;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.NamedObject;

/**
 * A named step that replaces the payload by a function of it.
 */
public class Transform implements ExampleProcessor, NamedObject
{
    private final String name;
    private final UnaryOperator<Object> function;

    public Transform(String name, UnaryOperator<Object> function)
    {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public MuleEvent process(MuleEvent event)
    {
        Object payload = function.apply(event.getMessage().getPayload());
        return new ExampleEvent(new DefaultMuleMessage(payload, event.getMessage()), event.getFlowConstruct());
    }
}
