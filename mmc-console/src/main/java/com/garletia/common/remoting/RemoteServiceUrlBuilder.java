package com.garletia.common.remoting;

/**
 * Builds the URL of a remote service for the server named by {@link RemoteContext#getServerId()}.
 */
public interface RemoteServiceUrlBuilder
{
    /**
     * Returns the URL of the named service on the agent of the current thread's server.
     */
    String build(String serviceName);
}
