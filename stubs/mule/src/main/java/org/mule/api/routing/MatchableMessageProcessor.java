/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.routing;

import org.mule.api.processor.MessageProcessor;

/**
 * A processor that a router picks when the message matches it.
 */
public interface MatchableMessageProcessor extends MessageProcessor
{
}
