/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

/**
 * Work done by a lifecycle manager when an object enters a phase.
 */
public interface LifecycleCallback<O>
{
    void onTransition(String phaseName, O object) throws MuleException;
}
