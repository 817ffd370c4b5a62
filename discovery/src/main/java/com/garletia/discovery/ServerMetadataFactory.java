package com.garletia.discovery;

import java.util.Map;

/**
 * Makes the identifier of a discovered server from what the server advertised.
 */
public interface ServerMetadataFactory {

    /**
     * Host and port are where the server was found; properties are what it advertised, keyed by
     * name.
     */
    ServerIdentifier createServerIdentifier(String id, String host, int port, Map<String, String> properties);
}
