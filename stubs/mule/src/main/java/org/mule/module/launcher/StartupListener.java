/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher;

/**
 * Told once the runtime has started.
 */
public interface StartupListener
{
    void onAfterStartup();
}
