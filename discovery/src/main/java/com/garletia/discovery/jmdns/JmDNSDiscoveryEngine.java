package com.garletia.discovery.jmdns;

import com.garletia.discovery.AbstractListenerBasedDiscoveryEngine;
import com.garletia.discovery.DiscoveryEngine;
import com.garletia.discovery.ServerIdentifier;
import com.garletia.discovery.ServerMetadataFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Discovers the Mule servers that advertise the agent's service over multicast DNS.
 * A server is reported once it has been seen for discoveryDelay milliseconds, and forgotten
 * when it stops advertising or has not been seen again within discoveryValidityThreshold milliseconds.
 * A service is known by its qualified name, which its removal carries too; an announcement of it with
 * other details replaces the reported server. JmDNS listens on the given address, else on the one it picks.
 */
public class JmDNSDiscoveryEngine extends AbstractListenerBasedDiscoveryEngine<ServerIdentifier> {

    /**
     * The service type ends in ".local.", the fully qualified form JmDNS takes.
     */
    public static final String SERVICE_TYPE = "_mule-agent._tcp.local.";

    /**
     * Keys of the advertised properties; toString gives the key as advertised.
     */
    public enum Properties {
        INSTANCE_ID("instanceId"),
        NAME("name"),
        TYPE("type"),
        AGENT_VERSION("agentVersion"),
        PAIRED("paired");

        private final String key;

        Properties(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    private final ServerMetadataFactory serverMetadataFactory;
    private final long discoveryDelay;
    private final long discoveryValidityThreshold;
    /**
     * Qualified name to the time, in milliseconds, from which the current wait is measured.
     */
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    /**
     * Qualified name to the identifier last fired as added.
     */
    private final Map<String, ServerIdentifier> reported = new ConcurrentHashMap<>();
    private JmDNS jmdns;
    private String address;

    public JmDNSDiscoveryEngine() {
        this(new DefaultServerMetadataFactory());
    }

    public JmDNSDiscoveryEngine(ServerMetadataFactory serverMetadataFactory) {
        // With a delay of 0 a server is reported on its first resolution. A threshold of
        // Long.MAX_VALUE means the first-seen time never restarts, since a long difference cannot
        // exceed it.
        this(serverMetadataFactory, 0, Long.MAX_VALUE);
    }

    public JmDNSDiscoveryEngine(ServerMetadataFactory serverMetadataFactory, long discoveryDelay,
                                long discoveryValidityThreshold) {
        super("jmdns");
        this.serverMetadataFactory = serverMetadataFactory;
        this.discoveryDelay = discoveryDelay;
        this.discoveryValidityThreshold = discoveryValidityThreshold;
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        // A null or empty address lets JmDNS pick the interface. An unknown host name makes
        // initialize throw before any listener is added.
        jmdns = address == null || address.isEmpty() ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address));
        jmdns.addServiceListener(SERVICE_TYPE, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // The added event has only type and name; asking for the info makes JmDNS resolve
                // it, and serviceResolved follows.
                event.getDNS().requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                removed(event.getInfo());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                resolved(event.getInfo(), System.currentTimeMillis());
            }
        });
    }

    /**
     * Calling this twice does nothing the second time. It neither clears the caches nor fires
     * removals.
     */
    public void dispose() throws IOException {
        if (jmdns != null) {
            jmdns.close();
            jmdns = null;
        }
    }

    /**
     * The address JmDNS listens on (a host name or IP address); none or empty for the one JmDNS picks.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The id a discovered server is known by.
     */
    protected String createId(ServiceInfo serviceInfo) {
        return serviceInfo.getQualifiedName();
    }

    /**
     * Takes a resolved service seen at the given time: reports it once it has been seen for the delay.
     */
    protected void resolved(ServiceInfo info, long now) {
        String id = createId(info);
        if (id == null) {
            return;
        }
        // Both maps are keyed by qualified name, as removed() is, even where createId is
        // overridden to give another id.
        String key = info.getQualifiedName();
        Long first = firstSeen.get(key);
        // The wait restarts when the threshold has passed since the recorded first sighting, not
        // since the last one. With threshold 60000, first seen at 1000, a resolution at 61001
        // restarts it, even if the service was seen in between.
        if (first == null || now - first > discoveryValidityThreshold) {
            first = now;
            firstSeen.put(key, now);
        }
        // With delay 5000, first seen at 1000: a resolution at 5999 returns, and one at 6000 goes
        // on. A restarted wait also returns here, leaving an already reported server in place.
        if (now - first < discoveryDelay) {
            return;
        }
        String[] addresses = info.getHostAddresses();
        // Uses the first resolved address, else the server's host name.
        String host = addresses.length > 0 ? addresses[0] : info.getServer();
        Map<String, String> properties = new HashMap<>();
        // Copied into a fresh map so it can be compared by value with the configuration already
        // reported.
        for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            properties.put(name, info.getPropertyString(name));
        }
        ServerIdentifier known = reported.get(key);
        if (known != null) {
            // Same host, port and properties fire nothing. Any change fires the old identifier's
            // removal, then the new one's addition.
            if (known.getHost().equals(host) && known.getPort() == info.getPort() && known.getConfiguration().equals(properties)) {
                return;
            }
            fireServerRemoved(new DiscoveryEngine.DiscoveryEvent<>(known));
        }
        ServerIdentifier identifier = serverMetadataFactory.createServerIdentifier(id, host, info.getPort(), properties);
        reported.put(key, identifier);
        fireServerAdded(new DiscoveryEngine.DiscoveryEvent<>(identifier));
    }

    protected void removed(ServiceInfo info) {
        String key = info.getQualifiedName();
        // Forgetting the first sighting too makes a returning service wait the full delay again.
        firstSeen.remove(key);
        ServerIdentifier identifier = reported.remove(key);
        // A service removed before it was reported fires nothing.
        if (identifier != null) {
            fireServerRemoved(new DiscoveryEngine.DiscoveryEvent<>(identifier));
        }
    }

    @Override
    public void clearCache() {
        // Forgets without firing removals, so the next resolution waits the delay and fires added
        // again.
        super.clearCache();
        firstSeen.clear();
        reported.clear();
    }

    /**
     * Reads the identifier from the properties the agent advertises.
     */
    public static class DefaultServerMetadataFactory implements ServerMetadataFactory {
        @Override
        public ServerIdentifier createServerIdentifier(String id, String host, int port, Map<String, String> properties) {
            // The name falls back to the id. Paired is true only for "true" in any case; type and
            // agent version stay null if not advertised.
            String name = properties.get(Properties.NAME.toString());
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Discovered " + id + " at " + host + ":" + port);
            }
            // The advertised properties become the configuration, the same map the engine compares
            // against on later resolutions.
            return new ServerIdentifier(id, name == null ? id : name, host, port,
                    properties.get(Properties.TYPE.toString()),
                    properties.get(Properties.AGENT_VERSION.toString()),
                    Boolean.parseBoolean(properties.get(Properties.PAIRED.toString())), properties);
        }
    }
}
