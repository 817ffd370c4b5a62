/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.scripting.component;

import org.mule.api.component.Component;

/**
 * A component running a script.
 */
public class ScriptComponent implements Component
{
    private final String script;

    public ScriptComponent(String script)
    {
        this.script = script;
    }

    public String getScript()
    {
        return script;
    }
}
