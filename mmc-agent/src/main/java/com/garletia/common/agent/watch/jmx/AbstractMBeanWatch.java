package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdSLA;
import com.garletia.common.agent.watch.AbstractThresholdWatch;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * This class provides base support for JMX bean based watches.
 * 
 * @param <T>
 *            SLA type.
 */
public abstract class AbstractMBeanWatch<T extends ThresholdSLA> extends AbstractThresholdWatch<T> {

    private MBeanServer server;

    /**
     * This method returns the MBean server, defaulting to the platform MBean server.
     * 
     * @return the MBeanServer instance.
     */
    public MBeanServer getMBeanServer() {
        // Defaults lazily to the platform server. Call setMBeanServer before first use to watch a
        // different server.
        if (server == null) {
            server = ManagementFactory.getPlatformMBeanServer();
        }
        return server;
    }

    /**
     * Setting null falls back to the platform server on the next getMBeanServer call.
     */
    public void setMBeanServer(final MBeanServer server) {
        this.server = server;
    }

}
