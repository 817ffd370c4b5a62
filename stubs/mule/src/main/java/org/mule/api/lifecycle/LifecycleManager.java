/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

public interface LifecycleManager
{
    String NOT_IN_LIFECYCLE_PHASE = "not in lifecycle";

    String getCurrentPhase();

    boolean isDirectTransition(String phase);

    LifecycleState getState();
}
