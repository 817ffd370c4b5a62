/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

public interface Initialisable
{
    String PHASE_NAME = "initialise";

    void initialise() throws InitialisationException;
}
