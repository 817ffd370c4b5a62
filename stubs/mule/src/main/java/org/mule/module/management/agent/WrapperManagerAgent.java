/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.agent;

import org.mule.AbstractAgent;

/**
 * The agent exposing the service wrapper the runtime was started by.
 */
public abstract class WrapperManagerAgent extends AbstractAgent
{
    protected WrapperManagerAgent()
    {
        super("wrapper-manager");
    }
}
