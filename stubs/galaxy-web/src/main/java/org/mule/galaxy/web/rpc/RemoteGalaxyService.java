/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import org.mule.galaxy.web.client.RPCException;

/**
 * The RPC service the web client asks, on start, who is signed in and what the user may do.
 */
public interface RemoteGalaxyService extends RemoteService {

    ApplicationInfo getApplicationInfo() throws RPCException;
}
