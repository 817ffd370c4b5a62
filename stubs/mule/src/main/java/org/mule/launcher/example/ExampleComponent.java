/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import java.util.function.UnaryOperator;

import org.mule.api.component.Component;

/**
 * The component of an example service: a named step that replaces the payload by a function of it.
 */
public class ExampleComponent extends Transform implements Component
{
    public ExampleComponent(String name, UnaryOperator<Object> function)
    {
        super(name, function);
    }
}
