/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

public interface Disposable
{
    String PHASE_NAME = "dispose";

    void dispose();
}
