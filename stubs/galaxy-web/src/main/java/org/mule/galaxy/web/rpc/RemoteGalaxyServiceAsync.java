/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface RemoteGalaxyServiceAsync {

    void getApplicationInfo(AsyncCallback<ApplicationInfo> callback);
}
