/*
 * Root of the clusters REST path: it lists clusters, creates one, adds or removes nodes, and
 * resolves a {cluster} path segment into per-cluster and flow sub-resources. Each request handler
 * checks its inputs for null, delegates to ClusterManager and turns each checked exception into an
 * HTTP response, mostly 400 with a short text. The segment resolvers try the value as a cluster id
 * first and, if that lookup fails, as a cluster name. ClusterManager, ClusterApplicationService
 * and FlowManager arrive through setters and are passed on to the sub-resources, so all three must
 * be set before requests arrive.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentException;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.cluster.ClusterApplicationService;
import com.garletia.mmc.rest.dto.AddNodesToClusterRequest;
import com.garletia.mmc.rest.dto.NewClusterRequest;
import com.garletia.mmc.rest.dto.RemoveNodesFromClusterRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

@Path("clusters")
public class ClustersResource extends AbstractResource {

    /**
     * These stay null until their setters are called, since no constructor takes them.
     */
    private ClusterManager clusterManager;
    private ClusterApplicationService clusterApplicationService;
    private FlowManager flowManager;

    /**
     * Every caught failure from listAll gives 400 with the exception type as its text; none of
     * them is thrown on to JAX-RS.
     */
    @GET
    @Produces("application/json")
    public Response getClusters() {
        try {
            return Response.status(HttpServletResponse.SC_OK)
                    .entity(toResults(clusterManager.listAll())).build();
        } catch (AccessException e) {
            return error("Access Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (NotFoundException e) {
            return error("Not Found Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (RegistryException e) {
            return error("Registry Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ServerDownException e) {
            return error("Server Down Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (IOException e) {
            return error("IO Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        }
    }

    /**
     * Required fields are checked in the order name, version, nodes, and the first null one
     * decides the reply. For example, a body with a name but no version gets "A cluster version
     * must be supplied." even if nodes are also missing. Only null is rejected, so an empty name
     * or an empty node list reaches createCluster. A missing body makes req null, and the
     * NullPointerException from req.getName() matches none of the catch clauses.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response newCluster(NewClusterRequest req, @Context UriInfo uriInfo) {
        try {
            if (req.getName() == null) {
                return error("A cluster name must be supplied.", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }
            
            if (req.getVersion() == null) { 
                return error("A cluster version must be supplied.", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }
            
            if (req.getNodes() == null) { 
                return error("Nodes to add must be supplied", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }

            Cluster cluster = clusterManager.createCluster(req.getName(), req.getVersion(), req.getNodes(), req.isMulticast());
            // Response.created gives 201 with a Location built from the request URI plus the new
            // id. A POST to .../clusters that creates id c1 yields .../clusters/c1, and the body
            // is the created Cluster.
            return Response.created(uriInfo.getRequestUriBuilder().path(cluster.getId()).build()).entity(cluster).build();
        } catch (DuplicateItemException e) {
            // A duplicate name is the only case in this method answered with 409 Conflict.
            return error("A cluster with that name already exists.", Response.status(HttpServletResponse.SC_CONFLICT));
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (PolicyException e) {
            return error("Policies do not allow adding that cluster: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (AccessException e) {
            return error("Access Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (NotFoundException e) {
            return error("Some nodes weren't found", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ClusterNodeException e) {
            return error("Cluster Node Exception: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (MalformedURLException e) {
            // This clause must precede the IOException clause because MalformedURLException
            // extends IOException.
            return error("Malformed Url exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (IOException e) {
            return error("IOException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ServerDownException e) {
            return error("At least one node is not responding", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        }
    }

    /**
     * The path value goes to the manager as an id; unlike the {cluster} locators below, no lookup
     * by name is tried. Checked failures become 400 responses, and anything else reaches the final
     * Exception clause.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("{clusterId}/addnodes")
    public Response addNodesToCluster(@PathParam("clusterId") String clusterId, AddNodesToClusterRequest req, @Context UriInfo uriInfo) {
        try {
            if (clusterId == null) {
                return error("A cluster id must be supplied.", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }

            // req is dereferenced here, so a missing body raises a NullPointerException, which the
            // final Exception clause turns into a 500.
            if (req.getNodes() == null) {
                return error("Nodes to add must be supplied", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }

            clusterManager.addNodesToExistingCluster(clusterId, req.getNodes());
            return Response.ok().build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (PolicyException e) {
            return error("Policies do not allow adding that cluster: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (AccessException e) {
            return error("Access Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (NotFoundException e) {
            return error("Some nodes weren't found", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ClusterNodeException e) {
            return error("Cluster Node Exception: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (MalformedURLException e) {
            return error("Malformed Url exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (IOException e) {
            return error("IOException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (DeploymentException e) {
            return error("DeploymentException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ServerDownException e) {
            return error("At least one node is not responding", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (DuplicateItemException e) {
            return error("DuplicateItemException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ItemModifiedException e) {
            return error("ItemModifiedException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (Exception e) {
            // This catch-all takes runtime and any other remaining exceptions. It logs them with
            // the stack trace and throws a 500 whose text includes the exception message, instead
            // of returning a response like the clauses above.
            log.error("An unexpected error occurred when adding nodes to cluster", e);
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity("An unexpected error occurred: " + e.getMessage()).build()); 
        }
    }

    /**
     * Same flow as addNodesToCluster, but calling removeNodesFromExistingCluster. There is no
     * separate ItemModifiedException clause, so that exception, if raised, falls through to the
     * generic handler and yields 500 rather than 400.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("{clusterId}/removenodes")
    public Response removeNodesFromCluster(@PathParam("clusterId") String clusterId, RemoveNodesFromClusterRequest req, @Context UriInfo uriInfo) {
        try {
            if (clusterId == null) {
                return error("A cluster id must be supplied.", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }

            if (req.getNodes() == null) {
                return error("Nodes to remove must be supplied", Response.status(HttpServletResponse.SC_BAD_REQUEST));
            }

            clusterManager.removeNodesFromExistingCluster(clusterId, req.getNodes());
            return Response.ok().build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (PolicyException e) {
            return error("Policies do not allow adding that cluster: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (AccessException e) {
            return error("Access Exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (NotFoundException e) {
            return error("Some nodes weren't found", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ClusterNodeException e) {
            return error("Cluster Node Exception: " + e.getMessage(), Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (MalformedURLException e) {
            return error("Malformed Url exception", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (IOException e) {
            return error("IOException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (DeploymentException e) {
            return error("DeploymentException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (ServerDownException e) {
            return error("At least one node is not responding", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (DuplicateItemException e) {
            return error("DuplicateItemException", Response.status(HttpServletResponse.SC_BAD_REQUEST));
        } catch (Exception e) {
            log.error("An unexpected error occurred when adding nodes to cluster", e);
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity("An unexpected error occurred: " + e.getMessage()).build()); 
        }
    }

    /**
     * Sub-resource locator for /clusters/{cluster}. The value is first looked up as an id, and
     * only a NotFoundException triggers a second lookup by name. For /clusters/prod,
     * getClusterById("prod") failing with NotFoundException leads to getClusterByName("prod"),
     * while an AccessException on the id lookup ends at 401 with no name lookup. All failures are
     * thrown as WebApplicationException so JAX-RS sends the built response.
     */
    @Path("{cluster}")
    public ClusterResource getCluster(@PathParam("cluster") String cluster) {
        try { 
            return new ClusterResource(clusterManager.getClusterById(cluster), clusterManager, clusterApplicationService);
        } catch (AccessException e) {
            throw new WebApplicationException(Response.status(HttpServletResponse.SC_UNAUTHORIZED)
                .entity("You do not have permissions to access that cluster.").build());
        } catch (NotFoundException e) {
            try {
                return new ClusterResource(clusterManager.getClusterByName(cluster), clusterManager, clusterApplicationService);
            } catch (AccessException ex) {
                throw new WebApplicationException(Response.status(HttpServletResponse.SC_UNAUTHORIZED)
                    .entity("You do not have permissions to access that cluster.").build());
            } catch (NotFoundException ex) {
                throw new WebApplicationException(Response.status(HttpServletResponse.SC_NOT_FOUND)
                    .entity("A cluster with that ID or Name was not found.").build());
            } catch (RegistryException ex) {
                throw new WebApplicationException(createRegistryExceptionResponse(ex));
            } catch (IOException ex) {
                throw new WebApplicationException(createIOExceptionResponse(ex));
            } catch (ServerDownException ex) {
                // When the name lookup finds a node down, the reply is 404 with its own text,
                // whereas the same failure on the id lookup uses
                // createServerDownExceptionResponse.
                throw new WebApplicationException(Response.status(HttpServletResponse.SC_NOT_FOUND)
                        .entity("At least one node in the cluster is not responding").build());
            }
        } catch (RegistryException e) {
            throw new WebApplicationException(createRegistryExceptionResponse(e));
        } catch (ServerDownException e) {
            throw new WebApplicationException(createServerDownExceptionResponse(e));
        } catch (IOException e) {
            throw new WebApplicationException(createIOExceptionResponse(e));
        }
    }

    /**
     * Resolves the segment to a cluster id through getClusterId and hands that id to
     * ClusterFlowResource. Any failure, whatever its cause, becomes the single response from
     * getClusterExceptionResponse.
     */
    @Path("{cluster}/flows")
    public ClusterFlowResource getFlowResource(@PathParam("cluster") String cluster) {
        String clusterId = null;
        try {
            clusterId = getClusterId(cluster);
        } catch (Exception e) {
            throw new WebApplicationException(getClusterExceptionResponse(cluster));
        }
        return new ClusterFlowResource(flowManager, clusterId);
    }

    /**
     * Returns the input unchanged when the id lookup succeeds; otherwise it returns the id of the
     * cluster found by name. Both attempts catch every Exception, so an access or registry error
     * on the id lookup also leads to the name lookup, unlike getCluster. The final Exception
     * carries no message or cause, so callers cannot tell why resolution failed.
     */
    private String getClusterId(String cluster) throws Exception {
        try {
            clusterManager.getClusterById(cluster);
            return cluster;
        } catch (Exception e) {
            try {
                Cluster c = clusterManager.getClusterByName(cluster);
                return c.getId();
            } catch (Exception e1) {
                throw new Exception();
            }
        }
    }
    
    /**
     * The total count is the list size, so the Results describe one page holding every cluster
     * returned by listAll.
     */
    private Results<Cluster> toResults(List<Cluster> list) {
        return new Results<Cluster>(list, list.size());
    }

    /**
     * The setters and getters below are the injection points for the three collaborators.
     */
    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterApplicationService(ClusterApplicationService clusterApplicationService) { 
        this.clusterApplicationService = clusterApplicationService;
    }

    public ClusterApplicationService getClusterApplicationService() { 
        return clusterApplicationService;
    }

    public FlowManager getFlowManager() {
        return flowManager;
    }

    public void setFlowManager(FlowManager flowManager) {
        this.flowManager = flowManager;
    }
}
