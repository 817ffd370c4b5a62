/*
 * Declares the synchronous calls for listing applications by server id or by group ids, and for
 * starting, restarting or stopping named applications on a server. Because it extends
 * XsrfProtectedService, GWT expects an XSRF token with each call, and every method declares
 * RPCException.
 */
package com.garletia.mmc.client.rpc;

import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Application;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public interface RemoteApplicationService extends XsrfProtectedService {

    Set<Application> list(String serverId) throws RPCException;
    
    Set<Application> list(List<String> groupIds) throws RPCException;

    List<String> start(String serverId, List<String> applicationNames) throws RPCException;

    List<String> restart(String serverId, List<String> applicationNames) throws RPCException;

    List<String> stop(String serverId, List<String> applicationNames) throws RPCException;

}
