/*
 * Forwards status pings to one of two injected agent status services: the v3 one when
 * getServer().isAtLeastMule3() is true, and the v2 one otherwise. Both setters must run before
 * ping, because neither field has a default. Only the v3 path logs failures, first with a one-line
 * warning naming the server and then with the full stack at TRACE, before rethrowing the same
 * exception.
 */
package com.garletia.mmc.adaptor;

import com.garletia.common.agent.Update;
import com.garletia.mmc.agent.v3.service.StatusService;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusServiceAdaptor extends AbstractServiceAdaptor implements StatusService {

  private static final Log LOGGER = LogFactory.getLog(StatusServiceAdaptor.class.getName());

  private com.garletia.mmc.agent.v2.service.StatusService statusService2;
  private StatusService statusService3;

  @Override
  public Set<Update> ping() throws Exception {
    // These are read before the call so the warning can identify the server as
    // name:mule_version@agentUrl.
    String serverName = getServer().getName();
    String serverAgentUrl = getServer().getAgentUrl();
    String serverVersion = getServer().getVersion();
    if (getServer().isAtLeastMule3()) {
      try {
        return statusService3.ping();
      } catch (Exception ex) {
        if (LOGGER.isWarnEnabled()) {
          // Reports the cause when there is one, so a wrapped error shows its underlying reason
          // instead of the wrapper.
          LOGGER.warn("Ping to <" + serverName + ":mule_" + serverVersion + "@" + serverAgentUrl + "> failed due to " + (ex.getCause() != null ? ex.getCause() : ex).toString() + ". " +
              "Enable TRACE logging for the full stack trace.");
        }
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("Full exception stack is: ", ex);
        }

        throw ex;
      }
    } else {
      return statusService2.ping();
    }
  }

  public void setStatusService2(com.garletia.mmc.agent.v2.service.StatusService statusService2) {
    this.statusService2 = statusService2;
  }

  public void setStatusService3(StatusService statusService3) {
    this.statusService3 = statusService3;
  }

}
