/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.http.api.listener;

public interface HttpListenerConfig
{
    String getName();

    String getHost();

    int getPort();

    boolean hasTlsConfig();
}
