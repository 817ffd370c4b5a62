package com.garletia.common.agent.sla;

import com.garletia.common.agent.alert.AlertInfo;

public interface AlertHandler {

    /**
     * Called by the dampening logic; responsible to "do something" with the
     * breach information in the alert object as appropriate.
     */
    void onAlert(AlertInfo alert);

}
