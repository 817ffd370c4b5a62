/*
 * Exposes ApplicationManager as the RPC service. Listing delegates directly, while each lifecycle
 * action runs one application at a time, collects the names whose call threw, and logs each
 * failure so one failure does not stop the rest.
 */
package com.garletia.mmc.application;

import com.garletia.common.util.Exceptions;
import com.garletia.mmc.Application;
import com.garletia.mmc.ApplicationManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.web.client.RPCException;

public class ApplicationServiceImpl implements ApplicationService {

  private final Log log = LogFactory.getLog(getClass());

  private ApplicationManager applicationManager;

  public ApplicationServiceImpl(ApplicationManager applicationManager) {
    this.applicationManager = applicationManager;
  }

  @Override
  public Set<Application> list(String serverId) {
      // Not wrapped, so any exception from the manager, an access denial included, reaches the
      // caller unchanged.
      return applicationManager.list(serverId);
  }

  @Override
  public Set<Application> list(List<String> groupIds) throws RPCException {
    try {
      return applicationManager.list(groupIds);
    } catch (Exception e) { 
      // Any failure is passed through Exceptions.translate and thrown from there.
      throw Exceptions.translate(e);
    }
  }
  
  @Override
  public List<String> start(String serverId, List<String> applicationNames) {
    // For names [a, b, c] where only b throws, a and c are still started and [b] is returned; an
    // empty input returns an empty list.
    List<String> failed = new LinkedList<String>();
    for (String applicationName : applicationNames) {
      try {
        applicationManager.start(serverId, applicationName);
      } catch (Exception e) {
        failed.add(applicationName);
        interceptException(e);
      }
    }
    return failed;
  }

  @Override
  public List<String> restart(String serverId, List<String> applicationNames) {
    List<String> failed = new LinkedList<String>();
    for (String applicationName : applicationNames) {
      try {
        applicationManager.restart(serverId, applicationName);
      } catch (Exception e) {
        failed.add(applicationName);
        interceptException(e);
      }
    }
    return failed;
  }

  @Override
  public List<String> stop(String serverId, List<String> applicationNames) {
    List<String> failed = new LinkedList<String>();
    for (String applicationName : applicationNames) {
      try {
        applicationManager.stop(serverId, applicationName);
      } catch (Exception e) {
        failed.add(applicationName);
        interceptException(e);
      }
    }
    return failed;
  }
  
  /**
   * Logs each failure with its stack trace; subclasses can override this to handle failures
   * differently without changing the loops.
   */
  protected void interceptException(Exception e) {
    log.error(e.getMessage(), e);
  }
  
}
