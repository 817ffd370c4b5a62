/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.transport;

/**
 * The scopes that message properties live in.
 */
public enum PropertyScope
{
    INVOCATION, INBOUND, OUTBOUND, SESSION
}
