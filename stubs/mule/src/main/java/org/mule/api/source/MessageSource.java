/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.source;

/**
 * Where the messages of a flow come from.
 */
public interface MessageSource
{
}
