/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

/**
 * Read view of the phase an object is in.
 */
public interface LifecycleState
{
    boolean isInitialised();

    boolean isStarted();

    boolean isStopping();

    boolean isStopped();

    boolean isDisposed();
}
