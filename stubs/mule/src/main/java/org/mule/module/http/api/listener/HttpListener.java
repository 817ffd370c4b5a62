/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.http.api.listener;

import org.mule.api.source.MessageSource;

/**
 * A message source listening for HTTP requests.
 */
public interface HttpListener extends MessageSource
{
    HttpListenerConfig getConfig();
}
