/*
 * Extends the JmDNS discovery engine so that each discovered service gets its id from its
 * advertised instance-id property. The three constructors only pass their arguments on to the
 * parent.
 */
package com.garletia.mmc.discovery;

import com.garletia.discovery.ServerMetadataFactory;
import com.garletia.discovery.jmdns.JmDNSDiscoveryEngine;

import javax.jmdns.ServiceInfo;

public class MuleJmdnsDiscoveryEngine extends JmDNSDiscoveryEngine {

    public MuleJmdnsDiscoveryEngine() {
        super();
    }

    public MuleJmdnsDiscoveryEngine(ServerMetadataFactory serviceMetadataFactory) {
        super(serviceMetadataFactory);
    }

    public MuleJmdnsDiscoveryEngine(ServerMetadataFactory serviceMetadataFactory,
                                long discoveryDelay,
                                long discoveryValidityThreshold) {
        super(serviceMetadataFactory, discoveryDelay, discoveryValidityThreshold);
    }
    
    /**
     * The id is read from the service's instance-id text property, so two announcements with the
     * same property value map to the same id.
     */
    protected String createId(ServiceInfo serviceInfo) {
        return serviceInfo.getPropertyString(JmDNSDiscoveryEngine.Properties.INSTANCE_ID.toString());
    }

}
