/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.construct;

public class Validator extends AbstractPipeline
{
    public Validator(String name)
    {
        super(name);
    }
}
