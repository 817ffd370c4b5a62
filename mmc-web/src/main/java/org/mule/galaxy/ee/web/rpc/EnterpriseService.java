/*
 * Declares the server RPC contract for listing, fetching by path and saving remote workspaces and
 * for reading license state, with calls guarded by GWT's XSRF token check.
 */
package org.mule.galaxy.ee.web.rpc;

import com.google.gwt.user.client.rpc.XsrfProtectedService;

import java.util.Collection;

import org.mule.galaxy.web.client.RPCException;

public interface EnterpriseService extends XsrfProtectedService {
    
    Collection<RemoteWorkspace> getRemoteWorkspaces() throws RPCException;

    RemoteWorkspace getRemoteWorkspace(String path) throws RPCException;

    void saveRemoteWorkspace(RemoteWorkspace workspace) throws RPCException;
    
    LicenseInfo getLicenseInfo();
}
