package com.garletia.common.agent.sla.handlers;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.AlertService;
import com.garletia.common.agent.sla.AlertHandler;

/**
 * Hands the alerts of the watches to the alert service, where the console collects them.
 */
public class AlertHandlerImpl implements AlertHandler {

    private AlertService alertService;

    public AlertService getAlertService() {
        return alertService;
    }

    public void setAlertService(AlertService alertService) {
        this.alertService = alertService;
    }

    /**
     * alertService must be set before the first alert arrives.
     */
    @Override
    public void onAlert(AlertInfo alert) {
        alertService.addAlert(alert);
    }
}
