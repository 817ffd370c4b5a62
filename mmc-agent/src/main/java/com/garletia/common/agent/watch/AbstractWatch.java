package com.garletia.common.agent.watch;

import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.SLA;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the watches: the SLA watched, the handler its alerts go to and the
 * alert type. A watch is named after its SLA, as {@code watch(<sla id>)}.
 *
 * @param <T> SLA type.
 */
public abstract class AbstractWatch<T extends SLA> implements Watch<T> {

    /**
     * The logger is named after the concrete watch class.
     */
    private final Log logger = LogFactory.getLog(getClass());

    private T sla;

    private AlertHandler alertHandler;

    private String alertType;

    /**
     * No-op hooks that subclasses override.
     */
    @Override
    public void initialise() throws Exception {
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getName() {
        // Before an SLA is set, the name is "watch(null)".
        return String.format("watch(%s)", sla == null ? null : sla.getId());
    }

    @Override
    public T getSLA() {
        return sla;
    }

    @Override
    public void setSLA(T sla) {
        this.sla = sla;
    }

    public AlertHandler getAlertHandler() {
        return alertHandler;
    }

    @Override
    public void setAlertHandler(AlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    @Override
    public String getAlertType() {
        return alertType;
    }

    @Override
    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    protected Log getLogger() {
        return logger;
    }
}
