package com.garletia.common.agent;

/**
 * Holder for string keys only; the private constructor stops instances being made.
 */
public final class AgentConstants {

    private AgentConstants() {
    }

    /**
     * A property key, whereas HEADER_X_INSTANCE_ID below is an HTTP header name; the two strings
     * differ, so each must be used where its own name says.
     */
    public static final String PROPERTY_INSTANCE_ID = "instanceId";

    /**
     * An arbitrary identifier that is used to "tag" the agent. In a data center
     * which hosts multiple agents, this value will be used to differentiate
     * between them.
     */
    public static final String HEADER_X_INSTANCE_ID = "X-InstanceID";
}
