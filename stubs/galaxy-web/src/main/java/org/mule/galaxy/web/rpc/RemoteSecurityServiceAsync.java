/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Collection;
import java.util.List;

public interface RemoteSecurityServiceAsync {

    void getGroups(AsyncCallback<Collection<WGroup>> callback);

    void deleteGroups(List<String> groupIds, AsyncCallback<?> callback);

    void setUserProperty(String name, String value, AsyncCallback<?> callback);
}
