/*
 * JAX-RS resource at "serverGroups" for listing, fetching, creating, renaming and deleting server
 * groups through ServerManager. Each group is converted to the REST DTO, with an href built as the
 * base URI plus "serverGroups/{id}". serverManager is set only through setServerManager, so it
 * must be injected before any request is handled. ServerManager's NotFoundException and
 * DuplicateItemException become 404 and 409 or 500 responses, depending on the handler.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.ServerManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ServerGroup;

@Path("serverGroups")
public class ServerGroupResource extends AbstractResource {

  private ServerManager serverManager;

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Response getServerGroups(@Context UriInfo uriInfo,
                                  @DefaultValue("") @QueryParam("name") String name,
                                  @DefaultValue("false") @QueryParam("redirectToResult") boolean redirectToResult) {
    // With redirectToResult the name must match one group, and the answer is a temporary redirect
    // (307) to that group's URI. For example, a match with id "abc" redirects to
    // base/serverGroups/abc. The name defaults to "", which is looked up as given.
    if (redirectToResult) {
      try {
        ServerGroup server = serverManager.getServerGroupByName(name);
        URI groupUri = uriInfo.getBaseUriBuilder().path("serverGroups").path(server.getId()).build();
        return Response.temporaryRedirect(groupUri).build();
      } catch (NotFoundException e) {
        return Response.status(404).build();
      }
    } else {
      List<ServerGroup> list;
      // A non-empty name selects the filtered query, and an empty one lists every group. Both pass
      // true as the second or only argument.
      if (name.length() > 0) {
        list = serverManager.getServerGroups(name, true);
      } else {
        list = serverManager.getServerGroups(true);
      }

      Results<com.garletia.mmc.rest.dto.ServerGroup> results = new Results<com.garletia.mmc.rest.dto.ServerGroup>(toDto(list, uriInfo));

      return Response.ok(results).build();
    }
  }

  /**
   * Builds a new list in the same order as the input, with one DTO per group.
   */
  private List<com.garletia.mmc.rest.dto.ServerGroup> toDto(List<ServerGroup> list, UriInfo uriInfo) {
    List<com.garletia.mmc.rest.dto.ServerGroup> dtos = new ArrayList<com.garletia.mmc.rest.dto.ServerGroup>();
    for (ServerGroup g : list) {
      dtos.add(toDto(g, uriInfo));
    }
    return dtos;
  }

  private com.garletia.mmc.rest.dto.ServerGroup toDto(ServerGroup g, UriInfo uriInfo) {
    com.garletia.mmc.rest.dto.ServerGroup dto = new com.garletia.mmc.rest.dto.ServerGroup();
    dto.setName(g.getName());
    // The href uses the base URI, not the request URI, so it has the same form whichever endpoint
    // produced it.
    dto.setHref(uriInfo.getBaseUriBuilder().path("serverGroups").path(g.getId()).build().toString());
    dto.setId(g.getId());
    dto.setServerCount(g.getServerCount());
    return dto;
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("{serverGroupId}")
  public Response getServerGroup(@PathParam("serverGroupId") String serverGroupId,
                                 @Context UriInfo uriInfo) {
    try {
      // An unknown id surfaces as NotFoundException from ServerManager and becomes 404.
      return Response.ok(toDto(serverManager.getServerGroup(serverGroupId), uriInfo)).build();
    } catch (NotFoundException e) {
      return Response.status(404).entity("A server with that ID was not found.").build();
    }
  }

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{serverGroupId}")
  public Response deleteServerGroup(@PathParam("serverGroupId") String serverGroupId) {
    // Always answers 200 once deleteServerGroup returns, and any exception it throws is not caught
    // here.
    serverManager.deleteServerGroup(serverGroupId);
    return Response.ok().build();
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public Response newServerGroup(com.garletia.mmc.rest.dto.ServerGroup newGroup, @Context UriInfo uriInfo) {
    try {
      // StringUtils.isEmpty covers both null and "", so either gives 400 before anything is saved.
      if (StringUtils.isEmpty(newGroup.getName())) {
        return error("A server group name must be specified.", Response.status(400));
      }

      // Only the name is copied from the request DTO, so any id or server count the client sends
      // is ignored.
      ServerGroup group = new ServerGroup();
      group.setName(newGroup.getName());

      serverManager.saveServerGroup(group);
      
      // The Location header and the body both use group.getId(), read after saveServerGroup.
      // Location is the request URI plus that id, sent with 201 Created.
      return Response.created(uriInfo.getRequestUriBuilder().path(group.getId()).build()).entity(toDto(group, uriInfo)).build();
    } catch (DuplicateItemException e) {
      return error("A server group with that name already exists.", Response.status(409));
    } catch (NotFoundException e) {
      return error("Could not find: "+e.getMessage(), Response.status(404));
    }
  }

  @PUT
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response renameServerGroup(@PathParam("id")String serverGroupId, com.garletia.mmc.rest.dto.ServerGroup newGroup, @Context UriInfo uriInfo) {
    try {
      ServerGroup group = serverManager.getServerGroup(serverGroupId);
      group.setName(newGroup.getName());
      serverManager.saveServerGroup(group);
      return Response.ok().entity(toDto(group, uriInfo)).build();
    } catch (DuplicateItemException e) {
      return error("Duplicate: "+e.getMessage(), Response.status(500));
    } catch (NotFoundException e) {
      return error("Could not find: "+e.getMessage(), Response.status(404));
    }
  }

  public void setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
  }
}
