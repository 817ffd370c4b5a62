package com.garletia.common.agent.alert;

import com.garletia.common.agent.Update;

/**
 * Update types for alerts and events, published to interested clients.
 */
public enum UpdateType implements Update {
    /**
     * Implementing Update lets these constants be published to clients directly as update objects.
     */
    ALERT_RAISED, EVENT_GENERATED
}
