/*
 * Lists, starts, restarts and stops applications on managed servers by calling an agent
 * application service. Each public operation first checks a permission, then sets the target
 * server id on RemoteContext, plus a socket timeout for lifecycle actions, before the remote call.
 * The service methods take no server argument, so that context has to be set just before each
 * call. A lifecycle action fires its matching event only after the remote call returns normally.
 * Collaborators are injected through setters and must all be set before use.
 */
package com.garletia.mmc.application;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.Application;
import com.garletia.mmc.ApplicationManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.security.AccessControlManager;

public class ApplicationManagerImpl implements ApplicationManager {

  /**
   * Socket timeout in milliseconds for start, restart and stop; the default is 10 * 60 * 1000 =
   * 600000 ms, ten minutes.
   */
  private final int timeout;
  private static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;
  
  private AccessControlManager accessControlManager;
  private ServerManager serverManager;
  private com.garletia.mmc.agent.v3.service.ApplicationService applicationService;
  private EventManager eventManager;

  public ApplicationManagerImpl(int timeout) {
    this.timeout = timeout;
  }

  public ApplicationManagerImpl() {
    this(DEFAULT_TIMEOUT);
  }

  /**
   * Any failure looking up the server yields an empty name, so one bad lookup does not fail the
   * whole listing.
   */
  protected final String getServerName(String serverId) {
    try {
      return serverManager.getServer(serverId, false).getName();
    } catch (Exception e) {
      return "";
    }
  }
  
  @Override
  public Set<Application> list(String serverId) {
    accessControlManager.assertAccess("APPLICATION_VIEW");
    RemoteContext.setServerId(serverId);

    Set<Application> applications = new HashSet<Application>();

    // A server that is not up gives an empty set instead of an error.
    if (serverManager.isServerUp(serverId)) {
      final String serverName = getServerName(serverId);
      for (ApplicationInfo applicationInfo : applicationService.list()) {
        Application application = toDTO(applicationInfo);
        application.setServerId(serverId);
        application.setServerName(serverName);
        applications.add(application);
      }
    }

    return applications;
  }

  @Override
  public Set<Application> list(List<String> groupIds) throws GalaxyException {
    Set<Application> applications = new HashSet<Application>();
    for (Server server : serverManager.getServersForGroups(groupIds, 0, 0, "").getData()) {
      if (!server.isAtLeastMule3()) {
        continue;
      }
      applications.addAll(list(server.getId()));
    }
    return applications;
  }
  
  /**
   * Copies the agent's fields only; serverId and serverName are left for the caller to set.
   */
  protected final Application toDTO(ApplicationInfo applicationInfo) {
    final Application application = new Application();
    application.setName(applicationInfo.getName());
    application.setStatus(toDTO(applicationInfo.getStatus()));
    application.setEncoding(applicationInfo.getEncoding());
    application.setDomain(applicationInfo.getDomain());
    application.setConfigResources(applicationInfo.getConfigResources());
    application.setAppProperties(applicationInfo.getAppProperties());
    application.setRedeploymentEnabled(applicationInfo.isRedeploymentEnabled());

    return application;
  }
  
  /**
   * Maps each agent status to the same-named console status; a status not listed throws
   * IllegalStateException, and a null status makes the switch throw NullPointerException.
   */
  public static Application.Status toDTO(ApplicationInfo.Status status) {
    switch(status) {
      case INITIALISED:
        return Application.Status.INITIALISED;
      case STARTED:
        return Application.Status.STARTED;
      case STOPPED:
        return Application.Status.STOPPED;
      case DISPOSED:
        return Application.Status.DISPOSED;
      default:
        throw new IllegalStateException("Unknown type <" + status + ">");
    }
  }

  @Override
  public void start(String serverId, String applicationName) {
    accessControlManager.assertAccess("APPLICATION_MANAGE");
    RemoteContext.setServerId(serverId);
    // The timeout is set for lifecycle calls only, as these can run much longer than a listing.
    RemoteContext.setSoTimeout(timeout);
    applicationService.start(applicationName);
    // Reached only if the remote start returned normally, so listeners never see an event for a
    // failed start.
    eventManager.fireEvent(new ApplicationStartedEvent(serverId, applicationName));
  }
  
  @Override
  public void restart(String serverId, String applicationName) {
    accessControlManager.assertAccess("APPLICATION_MANAGE");
    RemoteContext.setServerId(serverId);
    RemoteContext.setSoTimeout(timeout);
    applicationService.restart(applicationName);
    eventManager.fireEvent(new ApplicationRestartedEvent(serverId, applicationName));
  }
  
  @Override
  public void stop(String serverId, String applicationName) {
    accessControlManager.assertAccess("APPLICATION_MANAGE");
    RemoteContext.setServerId(serverId);
    RemoteContext.setSoTimeout(timeout);
    applicationService.stop(applicationName);
    eventManager.fireEvent(new ApplicationStoppedEvent(serverId, applicationName));
  }
  
  public void setAccessControlManager(AccessControlManager accessControlManager) {
    this.accessControlManager = accessControlManager;
  }

  public void setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
  }

  public void setEventManager(EventManager eventManager) {
    this.eventManager = eventManager;
  }

  public void setApplicationService(com.garletia.mmc.agent.v3.service.ApplicationService applicationService) {
    this.applicationService = applicationService;
  }
}
