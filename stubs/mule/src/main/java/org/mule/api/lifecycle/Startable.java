/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Startable
{
    String PHASE_NAME = "start";

    void start() throws MuleException;
}
