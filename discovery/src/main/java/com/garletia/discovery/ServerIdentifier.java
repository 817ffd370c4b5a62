/*
 * Describes a discovered server in an immutable form whose identity is its id alone. equals and
 * hashCode ignore every other field, so two identifiers with the same id but different hosts or
 * flags are equal and key the same map entry.
 */
package com.garletia.discovery;

import java.util.Map;

/**
 * A server found by a discovery engine: where it is, what it runs, and whether a console has
 * already paired with it.
 */
public class ServerIdentifier {

    private final String id;
    private final String name;
    private final String host;
    private final int port;
    private final String type;
    private final String agentVersion;
    private final boolean paired;
    /**
     * Kept as passed, not copied, so its contents can change after construction despite the final
     * field.
     */
    private final Map<String, String> configuration;

    public ServerIdentifier(String id, String name, String host, int port, String type, String agentVersion,
                            boolean paired, Map<String, String> configuration) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.type = type;
        this.agentVersion = agentVersion;
        this.paired = paired;
        this.configuration = configuration;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public boolean isPaired() {
        return paired;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    @Override
    public boolean equals(Object o) {
        // A null id makes this return false for any argument; instanceof also admits subclasses.
        return o instanceof ServerIdentifier && id != null && id.equals(((ServerIdentifier) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out type, agent version and configuration.
        return String.format("ServerIdentifier{id='%s', name='%s', host='%s', port=%d, paired=%s}", id, name, host, port, paired);
    }
}
