/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.endpoint;

import org.mule.api.processor.MessageProcessor;

public interface OutboundEndpoint extends ImmutableEndpoint, MessageProcessor
{
}
