/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.processor;

/**
 * One step of a flow.
 */
public interface MessageProcessor
{
}
