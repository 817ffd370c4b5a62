/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.construct;

public class Flow extends AbstractPipeline
{
    public Flow(String name)
    {
        super(name);
    }
}
