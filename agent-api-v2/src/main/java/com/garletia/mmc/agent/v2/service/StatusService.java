package com.garletia.mmc.agent.v2.service;

import com.garletia.common.agent.Update;

import java.util.Set;

/**
 * Returns a set, so duplicate updates collapse. An empty set presumably means nothing changed
 * since the last call.
 */
public interface StatusService {

    /**
     * Will check if the runtime information changed since the last invocation
     */
    public Set<Update> ping() throws Exception;

}
