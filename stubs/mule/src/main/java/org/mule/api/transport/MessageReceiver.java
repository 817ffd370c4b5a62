/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.transport;

import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.MessageSource;

/**
 * Receives the messages of one inbound endpoint.
 */
public interface MessageReceiver extends MessageSource, Startable, Stoppable
{
    InboundEndpoint getEndpoint();

    boolean isConnected();

    void connect() throws Exception;

    void disconnect() throws Exception;
}
