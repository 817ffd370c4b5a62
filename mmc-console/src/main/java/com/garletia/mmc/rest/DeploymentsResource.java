package com.garletia.mmc.rest;

import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.deployment.ApplicationDAO;
import com.garletia.mmc.deployment.DeploymentDAO;
import com.garletia.mmc.rest.dto.DeploymentRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * The resource of the deployments the following resource have the operations of getting the list of deployments for a
 * specific server or cluster, getting a deployment for specific id, even getting create a new deployment.
 */
@Path("deployments")
public class DeploymentsResource extends AbstractResource
{
    private DeploymentManager deploymentManager;
    private DeploymentDAO deploymentDAO;
    private static ApplicationDAO applicationDAO;
    private static ServerManager serverManager;
    private ClusterManager clusterManager;
    private RequestManager<Deployment> createDeploymentRequestManager;

    /**
     * List the deployments, optionally filtered by server or by cluster.
     *
     * @param serverId the server id.
     * @param clusterId the cluster id.
     * @param uriInfo the uriInfo from the request
     * @return a response object with the list of deployment dtos, or a bad request if both the clusterId and the
     * serverId were present.
     */
    @GET
    @Produces("application/json")
    public Response getDeployments(@DefaultValue("all") @QueryParam("server") String serverId,
                                   @DefaultValue("all") @QueryParam("cluster") String clusterId,
                                   @Context UriInfo uriInfo)
    {
        if (areBothParametersSet(serverId, clusterId))
        {
            String message = "Only one of clusterId or serverId should be specified";
            return buildBadRequestResponse(message);
        }

        try
        {
            boolean serverIdUnset = serverId.equalsIgnoreCase("all");
            boolean bothUnset = serverIdUnset && clusterId.equalsIgnoreCase("all");

            List<Deployment> results = bothUnset ? deploymentManager.list() :
                                       serverIdUnset ? deploymentManager.listByCluster(clusterId) :
                                       deploymentManager.list(serverId);

            return Response.ok(toDtos(results, uriInfo)).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(404).entity("A server/cluster with that ID was not found").build();
        }
        catch (RegistryException e)
        {
            log.error("Error getting the deployments.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
    }

    /**
     * Build the bad request response because was not possible to make the query expected
     * @param message the message to send with the response
     * @return the bad response
     */
    Response buildBadRequestResponse(String message) {
        return Response.status(Response.Status.BAD_REQUEST).entity(message).build();
    }

    /**
     * Verify if both have been sent in the request, which is not allowed.
     * @param serverId the server id
     * @param clusterId the cluster id
     * @return true if both come, otherwise if not they came or just one, return false.
     */
    boolean areBothParametersSet(String serverId, String clusterId) {
        return !serverId.equals("all") && !clusterId.equals("all");
    }
    /**
     * Transform deployments to DTOs
     *
     * @param deployments the list of deployments
     * @param uriInfo the uri info
     * @return the collection of the deployment dtos
     */
    private Results<com.garletia.mmc.rest.dto.Deployment> toDtos(final List<Deployment> deployments, final UriInfo uriInfo)
    {
        ArrayList<com.garletia.mmc.rest.dto.Deployment> dtos = new ArrayList<com.garletia.mmc.rest.dto.Deployment>();
        for (Deployment d : deployments)
        {
           dtos.add(DeploymentResource.toDto(d, uriInfo, deploymentDAO));
        }
        return new Results<com.garletia.mmc.rest.dto.Deployment>(dtos, deployments.size());
    }

    /**
     * Get the deployment resource from the url, looking for the deployment, if the deployment exists return the
     * deployment resource with the corresponding instance
     *
     * @param deploymentId the id of the deployment; if the deployment doesn't exist a 404 response is raised.
     * @return the DeploymentResource instance with the deploymentId sent in the url
     */
    @Path("{deployment}")
    public DeploymentResource getDeployment(@PathParam("deployment") String deploymentId)
    {
        try
        {
            return new DeploymentResource(deploymentManager.load(deploymentId), this, deploymentId);
        }
        catch (NotFoundException e)
        {
            throw new WebApplicationException(Response.status(404)
                                                  .entity("A deployment with that ID or Name was not found")
                                                  .build());
        }
        catch (RegistryException e)
        {
            throw new WebApplicationException(createRegistryExceptionResponse(e));
        }
    }

    /**
     *
     * @param newDeployment the deployment request
     * @param uriInfo the uriInfo for the redirect
     * @param validate whether the request has to be validated
     * @return the ok with the Deployment Object setted in the payload
     * @throws AccessException
     * @throws NotFoundException
     * @throws org.mule.galaxy.RegistryException
     * @throws com.garletia.mmc.ServerDownException
     * @throws java.io.IOException
     * @throws ItemModifiedException
     */
    @POST @Consumes("application/json") @Produces("application/json")
    public Response createDeployment(DeploymentRequest newDeployment,
                                       @Context UriInfo uriInfo,
                                       @DefaultValue("true")
                                       @QueryParam("validate")
                                       Boolean validate)
        throws AccessException, NotFoundException, RegistryException, ServerDownException, IOException, ItemModifiedException
    {
        if (newDeployment == null){
            return error("Malformed new deployment request", Response.status(400));
        }

        if(newDeployment.hasTargetsDefined() && newDeployment.hasAnyApplicationsDefined())
        {

            if (!newDeployment.hasNameDefined())
            {
                return Response.status(400).entity("Please provide a name for the deployment.").build();
            }

            Deployment deployment = new Deployment();
            deployment.setName(newDeployment.getName());
            DeploymentVersion latestVersion = new DeploymentVersion();
            deployment.setLatest(latestVersion);

            try {
                if (validate) {
                    this.createDeploymentRequestManager.validate(newDeployment);
                }
                this.createDeploymentRequestManager.fromTo(newDeployment, deployment);
            } catch (NotValidNameException e) {
                return Response.status(400).entity(e.getType().getMessage() + e.getName() +" is not a valid name").build();
            } catch (NotValidIdException ec) {
                return Response.status(400).entity(ec.getType().getMessage() + ec.getId() +" is not a valid id").build();
            } catch (NotValidRequestForFieldValidator e) {
                //Ignore the field validator
            }

            try {
                String id = deploymentManager.create(deployment);
                deployment = deploymentManager.load(id);
                return Response.ok(DeploymentResource.toDto(deployment, uriInfo, deploymentDAO)).build();
            } catch (NotFoundException e) {
                return Response.status(404).entity("A deployment with that ID was not found").build();
            } catch (RegistryException e) {
                log.error("Error creating the deployment.", e);
                return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
            } catch (DuplicateItemException e) {
                return Response.status(409).entity("A deployment with that name already exists chose another name please or remove existing one").build();
            } catch (PolicyException e) {
                return Response.status(400).entity("Policies do not allow adding that deployment: " + e.getMessage()).build();
            } catch (IOException e) {
                log.error("IOException error while creating the deployment.", e);
                return error("Error while creating the deployment", Response.status(500));
            }

        }else{
            return Response.status(400).entity("Please provide a correct deployment request with at least one target and one application to create the deployment.").build();
        }
    }

    public DeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    public void setDeploymentManager(DeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }


    public void setDeploymentDAO(DeploymentDAO deploymentDAO) {
        this.deploymentDAO = deploymentDAO;
    }

    public DeploymentDAO getDeploymentDAO() {
        return deploymentDAO;
    }

    public ApplicationDAO getApplicationDAO() {
        return applicationDAO;
    }

    public void setApplicationDAO(ApplicationDAO applicationDAO) {
        DeploymentsResource.applicationDAO = applicationDAO;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager) {
        DeploymentsResource.serverManager = serverManager;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public RequestManager<Deployment> getCreateDeploymentRequestManager() {
        return createDeploymentRequestManager;
    }

    public void setCreateDeploymentRequestManager(RequestManager<Deployment> createDeploymentRequestManager) {
        this.createDeploymentRequestManager = createDeploymentRequestManager;
    }
}
