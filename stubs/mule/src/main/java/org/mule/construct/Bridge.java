/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.construct;

public class Bridge extends AbstractPipeline
{
    public Bridge(String name)
    {
        super(name);
    }
}
