/*
 * Client-side async twin of the discovery contract, which GWT pairs with the synchronous
 * interface; the requested page arrives through the callback.
 */
package org.mule.galaxy.ee.common.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.mmc.Server;

public interface RemoteDiscoveryServiceAsync extends XsrfProtectedServiceAsync {

    void getDiscoveredServers(int offset, int limit, AsyncCallback<PagingLoadResult<Server>> result);

}
