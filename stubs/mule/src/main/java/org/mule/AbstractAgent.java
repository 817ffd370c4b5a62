/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule;

import org.mule.api.MuleContext;
import org.mule.api.agent.Agent;
import org.mule.api.context.MuleContextAware;

public abstract class AbstractAgent implements Agent, MuleContextAware
{
    protected MuleContext muleContext;
    protected String name;

    protected AbstractAgent(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    @Override
    public String getDescription()
    {
        return name;
    }
}
