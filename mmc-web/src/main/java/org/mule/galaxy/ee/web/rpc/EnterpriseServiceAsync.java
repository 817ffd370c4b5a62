/*
 * Client counterpart of EnterpriseService: each method returns nothing and hands the server's
 * result or failure to the given callback instead.
 */
package org.mule.galaxy.ee.web.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Collection;

public interface EnterpriseServiceAsync {

    void getRemoteWorkspaces(AsyncCallback<Collection<RemoteWorkspace>> callback);

    void getRemoteWorkspace(String path, AsyncCallback<RemoteWorkspace> callback);

    void saveRemoteWorkspace(RemoteWorkspace workspace, AsyncCallback callback);

    void getLicenseInfo(AsyncCallback<LicenseInfo> callback);
    
}
