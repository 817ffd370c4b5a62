/*
 * Returns the set of strings the agent lists for a given server.
 */
package com.garletia.common.client;

import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public interface StatisticsService {

    public Set<String> list(String serverId) throws RPCException;

}
