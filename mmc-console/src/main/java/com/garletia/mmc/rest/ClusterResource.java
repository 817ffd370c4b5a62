/*
 * Serves one cluster that the parent clusters resource has already resolved. Reads are answered
 * from the held Cluster object, while stop, restart and delete go to ClusterManager using that
 * cluster's id. Reads return 200 with the Cluster or its status as JSON. Stop and restart report
 * failures by throwing WebApplicationException with a built response, while delete returns its
 * error responses directly. The applications path hands the cluster id to a further sub-resource
 * backed by ClusterApplicationService.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.cluster.ClusterApplicationService;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

public class ClusterResource extends AbstractResource {

    private Cluster cluster;
    private ClusterManager clusterManager;
    private ClusterApplicationService clusterApplicationService;

    /**
     * No null checks are made here. ClustersResource.getCluster builds one instance per request
     * from the Cluster it looked up by id or name, so every action below uses that object's id.
     */
    public ClusterResource(Cluster cluster, 
                           ClusterManager clusterManager, 
                           ClusterApplicationService clusterApplicationService) {
        this.clusterManager = clusterManager;
        this.cluster = cluster;
        this.clusterApplicationService = clusterApplicationService;
    }
    
    @GET
    @Produces("application/json")
    public Response getCluster() {
        return Response.status(HttpServletResponse.SC_OK).entity(cluster).build();
    }
    
    @GET
    @Path("status")
    @Produces("application/json")
    public Response getStatus() {
        // Status is read from the held Cluster object, not from a new call to the manager.
        return Response.status(HttpServletResponse.SC_OK).entity(cluster.getStatus()).build();
    }

    /**
     * Failures are thrown, not returned, so JAX-RS sends the response carried by the exception.
     * Access denied gives 401, an unknown cluster gives 404, and other registry errors get the
     * shared registry response. On success the body is the cluster id.
     */
    @POST
    @Path("/stop")
    @Produces({MediaType.APPLICATION_JSON})
    public Response stop() {
        try { 
            clusterManager.stopCluster(cluster.getId());
        } catch (AccessException e) {
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_UNAUTHORIZED)
                .entity("You do not have permissions to access that cluster.").build());
        } catch (NotFoundException e) {
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_NOT_FOUND)
                .entity("A cluster with that ID or Name was not found.").build());
        } catch (RegistryException e) {
            throw new WebApplicationException(createRegistryExceptionResponse(e));
        }
        return Response.status(HttpServletResponse.SC_OK).entity(cluster.getId()).build();
    }

    /**
     * Error mapping and success body are the same as in stop; only the manager call differs.
     */
    @POST
    @Path("/restart")
    @Produces({MediaType.APPLICATION_JSON})
    public Response restart() {
        try {
            clusterManager.restartCluster(cluster.getId());
        } catch (AccessException e) {
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_UNAUTHORIZED)
                .entity("You do not have permissions to access that cluster.").build());
        } catch (NotFoundException e) {
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_NOT_FOUND)
                .entity("A cluster with that ID or Name was not found.").build());
        } catch (RegistryException e) {
            throw new WebApplicationException(createRegistryExceptionResponse(e));
        }
        return Response.status(HttpServletResponse.SC_OK).entity(cluster.getId()).build();
    }

    /**
     * Every checked failure except RegistryException becomes a 400 with a fixed text.
     * ItemModifiedException is not caught and leaves through the throws clause.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response disbandCluster() throws ItemModifiedException {
        try {
            clusterManager.deleteCluster(cluster.getId());
            return Response.ok().build();
        } catch (AccessException e) {
            return error("Access Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (NotFoundException e) {
            return error("Some nodes weren't found", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (ClusterNodeException e) {
            return error("Cluster node exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (MalformedURLException e) {
            return error("Malformed Url exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (DuplicateItemException e) {
            return error("Duplicate exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (PolicyException e) {
            return error("Policies do not allow adding that cluster: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (IOException e) {
            // Reached only by I/O failures other than MalformedURLException, whose clause must
            // come first because it extends IOException.
            return error("Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        }
    }

    /**
     * Sub-resource locator with no HTTP method annotation. JAX-RS routes the rest of the path
     * under /applications to the returned object, which receives only the cluster id.
     */
    @Path("/applications")
    public ClusterApplicationsResource getClusterApplications() { 
        return new ClusterApplicationsResource(cluster.getId(), clusterApplicationService);
    }
}
