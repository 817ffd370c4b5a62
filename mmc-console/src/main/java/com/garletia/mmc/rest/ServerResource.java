/*
 * JAX-RS sub-resource for a single registered server. GET returns it as a DTO, DELETE unregisters
 * it, PUT updates its name and group membership, and POST restart and POST stop act on it
 * immediately. "applications" and "files" return child resources built for the same Server.
 * ServerManager and FileService come from the parent ServersResource, and the constructor records
 * the server id in RemoteContext. toDto and toDtos are package-visible static helpers that produce
 * the JSON shape with hrefs.
 */
package com.garletia.mmc.rest;

import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.service.WrapperManagerService;
import com.garletia.mmc.rest.dto.ServerGroupRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.AccessException;
import org.springframework.beans.BeanUtils;

public class ServerResource extends AbstractResource {

  private final Server server;
  private final ServerManager serverManager;
  private FileService fileService;
  private ApplicationService applicationService;


  public ServerResource(Server server,
                        ServersResource serversResource,
                        WrapperManagerService wrapperManagerService, ApplicationService applicationService) {

    this.server = server;
    this.serverManager = serversResource.getServerManager();
    this.fileService = serversResource.getFileService();
    this.applicationService = applicationService;

    // Runs at construction, so the server id is in RemoteContext before any handler or child
    // resource on this instance runs.
    RemoteContext.setServerId(server.getId());
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getServer(@Context UriInfo uriInfo) {
    return Response.ok(toDto(server, uriInfo)).build();
  }

  /**
   * The href is base URI plus "servers/{id}". Matching bean properties are copied with BeanUtils,
   * and then groups are replaced by href references. Status is OK only when the health's last
   * status equals "ok" exactly, case-sensitive. Any other value, including null, gives STOPPED.
   * getHealth() itself must not return null.
   */
  static com.garletia.mmc.rest.dto.Server toDto(Server s, UriInfo uriInfo) {
    com.garletia.mmc.rest.dto.Server dto = new com.garletia.mmc.rest.dto.Server();
    dto.setHref(uriInfo.getBaseUriBuilder().path("servers").path(s.getId()).build().toString());
    BeanUtils.copyProperties(s, dto);
    dto.setGroups(toDtos(s.getGroups(), uriInfo));

    if ("ok".equals(s.getHealth().getLastStatus())) {
      dto.setStatus(com.garletia.mmc.rest.dto.Server.ServerStatus.OK);
    } else {
      dto.setStatus(com.garletia.mmc.rest.dto.Server.ServerStatus.STOPPED);
    }

    return dto;
  }

  /**
   * Null gives an empty immutable list. Each reference carries only a name and an href of the form
   * base/serverGroups/{id}.
   */
  static List<ServerGroupRef> toDtos(List<ServerGroup> groups, UriInfo uriInfo) {
    if (groups == null) return Collections.emptyList();

    List<ServerGroupRef> dtos = new ArrayList<ServerGroupRef>();
    for (ServerGroup g : groups) {
      ServerGroupRef ref = new ServerGroupRef();
      ref.setName(g.getName());
      ref.setHref(uriInfo.getBaseUriBuilder().path("serverGroups").path(g.getId()).build().toString());
      dtos.add(ref);
    }
    return dtos;
  }

  @Path("applications")
  @Produces(MediaType.APPLICATION_JSON)
  public ServerApplicationResource applications() {
    // Sub-resource locator that builds a fresh ServerApplicationResource on each matching request.
    return new ServerApplicationResource(server, applicationService);
  }

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public Response unregisterServer() {
    // unregister's checked exceptions map as follows: registry errors go to the shared helper,
    // NotFound gives 404, Access gives 401, and IOException is logged and gives 500.
    try {
      serverManager.unregister(server.getId());
      return Response.ok().build();
    } catch (RegistryException e) {
      return createRegistryExceptionResponse(e);
    } catch (NotFoundException e) {
      return error("A server with that ID was not found.", Response.status(404));
    } catch (AccessException e) {
      return error("You do not have permissions to access that server.", Response.status(401));
    } catch (IOException e) {
      log.error("Error while unregistering server.", e);
      return error("Error while unregistering server: " + e.getMessage(), Response.status(500));
    }
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateServer(com.garletia.mmc.rest.dto.Server newServer, @Context UriInfo uriInfo) {
    try {
      String newNameCandidate = newServer.getName();
      // A null name in the body keeps the current name, but groups get no such treatment.
      if (newNameCandidate != null) {
        server.setName(newNameCandidate);
      }
      ArrayList<ServerGroup> groups = new ArrayList<ServerGroup>();
      if (newServer.getGroups() != null) {
        for (ServerGroupRef serverGroupRef : newServer.getGroups()) {
          String groupHref = serverGroupRef.getHref();
          // the group id is the last path segment of the href
          int idx = groupHref.lastIndexOf('/');
          String groupId = groupHref.substring(idx + 1);
          groups.add(serverManager.getServerGroup(groupId));
        }
      }
      // Group membership is always replaced, so a body with no groups leaves the server in none.
      server.setGroups(groups);
      // The response is built from the Server returned by saveServer, not from the locally
      // modified instance.
      Server updatedServer = serverManager.saveServer(server);
      return Response.ok().entity(toDto(updatedServer, uriInfo)).build();
    } catch (RegistryException e) {
      return createRegistryExceptionResponse(e);
    } catch (NotFoundException e) {
      return error("A server with that ID was not found.", Response.status(404));
    } catch (AccessException e) {
      return error("You do not have permissions to access that server.", Response.status(401));
    } catch (Exception e) {
      log.error("Error while updating server.", e);
      return error("Error while updating server: " + e.getMessage(), Response.status(500));
    }
  }

  @Path("files")
  public ServerFilesResource getFiles() {
    // Sub-resource locator that builds a files resource for this server on each request.
    return new ServerFilesResource(server, fileService);
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("restart")
  public Response restartServer() {
    try {
      // Any failure becomes an empty 500 without logging, and stopServer below behaves the same
      // way.
      serverManager.restartServerNow(server.getId());
      return Response.ok().build();
    } catch (Exception e) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("stop")
  public Response stopServer() {
    try {
      serverManager.stop(server.getId());
      return Response.ok().build();
    } catch (Exception e) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

  }

	/**
	 * Replaces the service used by later calls to applications(), which passes it to each new
	 * ServerApplicationResource.
	 */
	public void setApplicationService(ApplicationService applicationService) {
		this.applicationService = applicationService;
	}

	public ApplicationService getApplicationService() {
		return applicationService;
	}

}
