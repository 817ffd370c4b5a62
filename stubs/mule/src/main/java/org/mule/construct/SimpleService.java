/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.construct;

import org.mule.api.component.Component;

/**
 * A pipeline in front of a single component, exposed in one of a few ways.
 */
public class SimpleService extends AbstractPipeline
{
    public enum Type
    {
        DIRECT, JAX_WS, JAX_RS
    }

    private final Component component;
    /**
     * Never read here, unlike Mule's SimpleService, which builds on it.
     */
    private final Type type;

    public SimpleService(String name, Component component, Type type)
    {
        super(name);
        this.component = component;
        this.type = type;
    }

    public Component getComponent()
    {
        return component;
    }
}
