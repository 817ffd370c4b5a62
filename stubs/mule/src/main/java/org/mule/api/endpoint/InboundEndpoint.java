/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.endpoint;

import org.mule.api.source.MessageSource;

public interface InboundEndpoint extends ImmutableEndpoint, MessageSource
{
}
