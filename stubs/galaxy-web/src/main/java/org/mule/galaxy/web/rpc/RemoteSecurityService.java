/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Collection;
import java.util.List;

import org.mule.galaxy.web.client.RPCException;

/**
 * The RPC service for user groups and the signed-in user's properties.
 */
public interface RemoteSecurityService extends RemoteService {

    Collection<WGroup> getGroups() throws RPCException;

    void deleteGroups(List<String> groupIds) throws RPCException;

    void setUserProperty(String name, String value) throws RPCException;
}
