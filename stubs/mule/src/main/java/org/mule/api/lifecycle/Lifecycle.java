/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable
{
}
