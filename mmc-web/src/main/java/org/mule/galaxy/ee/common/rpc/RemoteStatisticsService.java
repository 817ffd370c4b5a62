/*
 * Synchronous XSRF-protected GWT RPC contract that returns the set of String names listed for a
 * target.
 */
package org.mule.galaxy.ee.common.rpc;

import com.google.gwt.user.client.rpc.XsrfProtectedService;

import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public interface RemoteStatisticsService extends XsrfProtectedService {

    Set<String> list(String target) throws RPCException;
    
}
