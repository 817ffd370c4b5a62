/*
 * RPC contract for listing and controlling applications, made XSRF-protected by extending
 * XsrfProtectedService. Lifecycle methods take a batch of application names on one server and
 * return the names whose action failed.
 */
package com.garletia.mmc.application;

import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Application;

import java.util.List;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

public interface ApplicationService extends XsrfProtectedService {

  public Set<Application> list(String serverId) throws RPCException;
  
  public Set<Application> list(List<String> groupIds) throws RPCException;
  
  public List<String> start(String serverId, List<String> applicationNames) throws RPCException;
  
  public List<String> restart(String serverId, List<String> applicationNames) throws RPCException;
  
  public List<String> stop(String serverId, List<String> applicationNames) throws RPCException;
  
}
