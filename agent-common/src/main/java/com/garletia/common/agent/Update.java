package com.garletia.common.agent;

/**
 * Super-interface for objects that can be published to clients listening to
 * updates on the agent's status. Implementations should be simple
 * serializable beans.
 */
public interface Update {

}
