/*
 * Synchronous GWT RPC contract for fetching discovered servers one page at a time, with every call
 * guarded by an XSRF token.
 */
package org.mule.galaxy.ee.common.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Server;

import org.mule.galaxy.web.client.RPCException;

public interface RemoteDiscoveryService extends XsrfProtectedService {

    PagingLoadResult<Server> getDiscoveredServers(int offset, int limit) throws RPCException;

}
