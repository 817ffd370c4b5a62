/*
 * Serves the "servers" REST collection: it lists servers one page at a time, registers new
 * servers, and hands per-server and per-flow paths to sub-resources. Listing pages through
 * ServerManager.getServersForGroup and turns each domain Server into a DTO with
 * ServerResource.toDto, keeping the source total. Registration checks the name and agent URL,
 * calls ServerManager.register and maps each checked exception to an HTTP status. The
 * collaborators are set through setters, not a constructor, so they must all be injected before
 * any request is served.
 */
package com.garletia.mmc.rest;

import com.garletia.common.agent.file.FileService;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.service.SystemService;
import com.garletia.mmc.agent.v3.service.WrapperManagerService;
import com.garletia.mmc.rest.dto.ServerRegistrationRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

@Path("servers")
public class ServersResource extends AbstractResource
{

    /**
     * Used by the list, registration and server-locator paths; a null value would cause a
     * NullPointerException there.
     */
    private ServerManager serverManager;
    /**
     * Not read by this class's own methods; reachable only through its getter and setter.
     */
    private SystemService systemService;
    private FileService fileService;
    /**
     * Passed into each ServerResource built by getServer, together with applicationService.
     */
    private WrapperManagerService wrapperManagerService;
    private ApplicationService applicationService;
    /**
     * Handed unchanged to each FlowResource.
     */
    private FlowManager flowManager;

    /**
     * Has two modes: with redirectToResult=true it resolves the server by name and answers 307 to
     * its URI, otherwise it returns a JSON page filtered by group and name. For example,
     * ?name=node1&redirectToResult=true redirects to {base}/servers/{id of node1}.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getServers(@QueryParam("group") String serverGroupId,
                               @QueryParam("start") @DefaultValue("0") int start,
                               @QueryParam("count") @DefaultValue("100") int count,
                               @QueryParam("name") @DefaultValue("") String name,
                               @QueryParam("redirectToResult") @DefaultValue("false") boolean redirectToResult,
                               @Context UriInfo uriInfo)
    {
        try
        {
            if(redirectToResult)
            {
                Server server = serverManager.getServerByName(name,true);
                URI serverUri = uriInfo.getBaseUriBuilder().path("servers").path(server.getId()).build();
                return Response.temporaryRedirect(serverUri).build();
            }
            // The group id is null when the query omits it, and name defaults to the empty string;
            // both are passed on as they are.
            Results<Server> results = serverManager.getServersForGroup(serverGroupId, start, count,name);
            return Response.ok(toDtos(results, uriInfo)).build();
        }
        catch (RegistryException e)
        {
            // The same catch block covers both modes, so an error raised during the redirect
            // lookup is mapped exactly like one from the listing.
            return createRegistryExceptionResponse(e);
        }
        catch (NotFoundException e)
        {
            // Every NotFoundException in the try block gets this group-not-found message.
            return Response.status(404).entity("A server group with that ID was not found.").build();
        }
        catch (AccessException e)
        {
            return Response.status(401).build();
        }
        catch (IOException e)
        {
            // Thrown rather than returned, so JAX-RS sends the wrapped 500 error response.
            throw new WebApplicationException(error(e.getMessage(), Response.status(500)));
        }
    }

    /**
     * Converts one page of domain servers to DTOs. The total is copied from the source results,
     * not taken from the page size, so a page of 100 out of 250 servers still reports 250 for
     * client paging.
     */
    private Results<com.garletia.mmc.rest.dto.Server> toDtos(Results<Server> servers, UriInfo uriInfo)
    {
        java.util.List<com.garletia.mmc.rest.dto.Server> dtos = new ArrayList<com.garletia.mmc.rest.dto.Server>();
        for (Server s : servers.getData())
        {
            dtos.add(ServerResource.toDto(s, uriInfo));
        }
        return new Results<com.garletia.mmc.rest.dto.Server>(dtos, servers.getTotal());
    }

    /**
     * Returns 201 with a Location header and the new server's DTO. Name and agent URL are
     * required, while group ids are passed to register without being checked.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response newServer(ServerRegistrationRequest req, @Context UriInfo uriInfo)
    {
        try
        {
            if(req.getName() == null)
            {
                return error("A server name must be supplied.", Response.status(400));
            }
            if(req.getAgentUrl() == null)
            {
                return error("The server agent URL be supplied.", Response.status(400));
            }
            Server server = serverManager.register(req.getName(), req.getAgentUrl(),req.getGroupIds());
            // The Location is the request URI plus the new id, so a POST to /servers yields
            // /servers/{id}.
            return Response.created(uriInfo.getRequestUriBuilder().path(server.getId()).build()).entity(ServerResource.toDto(server,uriInfo)).build();
        }
        catch (DuplicateItemException e)
        {
            return error("A server with that name already exists.", Response.status(409));
        }
        catch (RegistryException e)
        {
            return createRegistryExceptionResponse(e);
        }
        catch (MalformedURLException e)
        {
            return error("Invalid Agent URL.", Response.status(400));
        }
        catch (PolicyException e)
        {
            return error("Policies do not allow adding that server: " + e.getMessage(), Response.status(400));
        } catch (AlreadyPairedException e)
        {
            return error("That server is already paired.", Response.status(409));
        } catch (PairingException e)
        {
            return error("Could not pair server: " + e.getMessage(), Response.status(409));
        } catch (IOException e)
        {
            // Unlike getServers, an IOException during registration is reported as 400, wrapped
            // and thrown.
            throw new WebApplicationException(error(e.getMessage(),Response.status(400)));
        }
    }

    /**
     * Sub-resource locator: it must return a resource object, so failures are thrown as
     * WebApplicationException carrying the response. Ids that do not start with "local" are
     * rejected with 400 before any lookup, so "local42" passes and "group7" does not.
     */
    @Path("{serverId}")
    public ServerResource getServer(@PathParam("serverId") String serverId)
    {
        if (!serverId.startsWith("local"))
        {
            throw new WebApplicationException(Response.status(400).entity("Provided id is a ServerGroup id.").build());
        }
        try
        {
            // A new ServerResource is built per request; it receives this resource along with the
            // services it needs.
            return new ServerResource(serverManager.getServer(serverId), this, wrapperManagerService, applicationService);
        }
        catch (RegistryException e)
        {
            throw new WebApplicationException(createRegistryExceptionResponse(e));
        }
        catch (NotFoundException e)
        {
            throw new WebApplicationException(Response.status(404).entity("A server with that ID was not found.").build());
        }
        catch (AccessException e)
        {
            throw new WebApplicationException(Response.status(401).entity("You do not have permissions to access that server.").build());
        }
    }

    /**
     * Performs no lookup or id check; the raw serverId is given to FlowResource.
     */
    @Path("{serverId}/flows")
    public FlowResource getFlowResource(@PathParam("serverId") String serverId)
    {
        return new FlowResource(flowManager, serverId);
    }

    public void setServerManager(ServerManager serverManager)
    {
        this.serverManager = serverManager;
    }

    public void setSystemService(SystemService systemService)
    {
        this.systemService = systemService;
    }

    public ServerManager getServerManager()
    {
        return serverManager;
    }

    public SystemService getSystemService()
    {
        return systemService;
    }

    public FileService getFileService()
    {
        return fileService;
    }

    public void setFileService(FileService fileService)
    {
        this.fileService = fileService;
    }

    public void setWrapperManagerService(WrapperManagerService wrapperManagerService)
    {
        this.wrapperManagerService = wrapperManagerService;
    }

    public FlowManager getFlowManager()
    {
        return flowManager;
    }

    public void setFlowManager(FlowManager flowManager)
    {
        this.flowManager = flowManager;
    }

    public void setApplicationService(ApplicationService applicationService)
    {
        this.applicationService = applicationService;
    }

    public ApplicationService getApplicationService()
    {
        return applicationService;
    }

}
