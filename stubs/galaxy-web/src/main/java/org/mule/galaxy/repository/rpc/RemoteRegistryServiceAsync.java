/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Collection;
import java.util.List;

public interface RemoteRegistryServiceAsync {

    void getItemsInPath(String path, AsyncCallback<Collection<ItemInfo>> callback);

    void getTypes(AsyncCallback<List<WType>> callback);

    void delete(String itemId, AsyncCallback<?> callback);

    void addItem(String parentPath, String name, String type, AsyncCallback<ItemInfo> callback);
}
