/*
 * Declares one remote call that pages through discovered servers by start and limit and declares
 * RPCException.
 */
package com.garletia.mmc.client;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.mmc.Server;

import org.mule.galaxy.web.client.RPCException;

public interface DiscoveryService {

   PagingLoadResult<Server> getDiscoveredServers(int start, int limit) throws RPCException;
   
}
