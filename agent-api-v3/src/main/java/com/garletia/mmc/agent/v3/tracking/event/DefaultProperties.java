/*
 * Constants whose names Event uses as keys in its property map.
 */
package com.garletia.mmc.agent.v3.tracking.event;

public enum DefaultProperties {
    MESSAGE_CORRELATION_ID, CUSTOM_TRANSACTION_ID, EXCEPTION_STACK_TRACE, EXCEPTION_DETAILS, EXCEPTION_TYPE, DISABLED
}
