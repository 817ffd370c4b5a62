/*
 * Async twin of the statistics contract; the set of names reaches the callback instead of being
 * returned.
 */
package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;

import java.util.Set;

public interface RemoteStatisticsServiceAsync extends XsrfProtectedServiceAsync {

    void list(String target, AsyncCallback<Set<String>> listCallback);
    
}
