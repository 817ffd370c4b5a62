/*
 * Serves a single deployment as a JAX-RS sub-resource, created by DeploymentsResource for one path
 * id. Its endpoints return the deployment as JSON, run deploy, undeploy, redeploy and delete
 * through DeploymentManager, and add or remove servers, clusters and applications. The add and
 * remove paths share one sequence: require and parse lastModified, validate the body, build the
 * full target and application sets from the latest version plus or minus the request, call update,
 * then reload the returned id into the held deployment. Each failure maps to an HTTP status with a
 * text body. The static toDto is shared with the parent resource to turn model deployments into
 * REST DTOs.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.DeploymentException;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.deployment.ApplicationDAO;
import com.garletia.mmc.deployment.DeploymentDAO;
import com.garletia.mmc.rest.dto.DeploymentRequest;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * DeploymentResource is the wrapper of a deployment note it has the actions to perform with the deployment.
 */
public class DeploymentResource extends AbstractResource {

    /**
     * Model deployment loaded by the parent; add and remove write name and lastModified onto it
     * before calling update, then replace it with the reloaded result.
     */
    private Deployment deployment;
    private final DeploymentManager deploymentManager;
    private final ApplicationDAO applicationDAO;
    private final ServerManager serverManager;
    private DeploymentDAO deploymentDAO;
    /**
     * One-element list holding the path id, because the manager's deploy, undeploy, redeploy and
     * delete take a list of ids; the same list is reused for every call on this instance.
     */
    private List<String> id;
    /**
     * Validator for add and remove bodies; starts as the parent's create-request manager and can
     * be swapped through the setter.
     */
    private RequestManager<Deployment> deploymentRequestManager;

    /**
     * Constructor for DeploymentResource has as parameters the Deployment and the DeploymentsResource
     *
     * @param deployment the deployment that for the deployment of model
     * @param deploymentsResource the rest resource instance for the DeploymentsResource.
     * @param deploymentId the id of the deployment
     */
    public DeploymentResource(Deployment deployment, DeploymentsResource deploymentsResource, String deploymentId) {
        this.deployment = deployment;
        // Collaborators are copied from the parent once, so replacing a manager on the parent
        // later does not reach an instance already built.
        this.deploymentManager = deploymentsResource.getDeploymentManager();
        this.deploymentDAO = deploymentsResource.getDeploymentDAO();
        this.applicationDAO = deploymentsResource.getApplicationDAO();
        this.serverManager = deploymentsResource.getServerManager();
        this.deploymentRequestManager = deploymentsResource.getCreateDeploymentRequestManager();
        // Each instance gets its own list, so calls on different deployments never share ids.
        this.id = new ArrayList<String>();
        id.add(deploymentId);
    }

    /**
     * Return the deployment parsed to a REST Deployment
     *
     * @param uriInfo the uri info of the request
     * @return a response with a Deployment Rest
     */
    @GET
    @Produces("application/json")
    public Response getDeployment(@Context UriInfo uriInfo) {
        // No reload happens here, so the body reflects the deployment as loaded at construction or
        // as last reloaded by an update on this instance.
        com.garletia.mmc.rest.dto.Deployment dto = toDto(deployment, uriInfo, deploymentDAO);
        return Response.ok(dto).build();
    }

    /**
     * Deploys the existing deployment
     *
     * @param uriInfo the uri info of the request
     * @return a response with a confirmation message or an error if a failure occurred
     */
    @POST @Path("deploy")
    @Produces("application/json")
    public Response deployDeployment(@Context UriInfo uriInfo) {
        try {
            // Acts on the one-element id list; the success text is plural because it is worded for
            // a list of ids.
            deploymentManager.deploy(id);
            return Response.ok("The deployments were deployed").build();
        }
        catch (NotFoundException e) {
            return Response.status(404).entity("A deployment with that ID was not found").build();
        }
        catch (RegistryException e) {
            log.error("Error deploying the deployment.", e);
            // Registry and IO failures are logged and become 500 with the exception message
            // included, built by the inherited error helper.
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (PolicyException e) {
            // Policy refusals become 400 with the policy message appended, while a
            // DeploymentException below gets a fixed 400 text with no detail.
            return Response.status(400).entity("Policies do not allow deploying that deployment: " +
                    e.getMessage()).build();
        }
        catch (IOException e) {
            log.error("Error deploying the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (DeploymentException e) {
            return Response.status(400).entity("Error deploying the deployment").build();
        }
    }

    /**
     * Undeploys the existing deployment
     *
     * @param uriInfo the uri info of the request
     * @return a response with a confirmation message or an error if a failure occurred
     */
    @POST @Path("undeploy")
    @Produces("application/json")
    public Response undeployDeployment(@Context UriInfo uriInfo) {
        try {
            // Same id list and the same exception-to-status mapping as deploy.
            deploymentManager.undeploy(id);
            return Response.ok("The deployments were undeployed").build();
        }
        catch (NotFoundException e) {
            return Response.status(404).entity("A deployment with that ID was not found").build();
        }
        catch (RegistryException e) {
            log.error("Error undeploying the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (PolicyException e) {
            return Response.status(400).entity("Policies do not allow undeploying that deployment: " +
                    e.getMessage()).build();
        }
        catch (IOException e) {
            log.error("Error undeploying the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (DeploymentException e) {
            return Response.status(400).entity("Error undeploying the deployment").build();
        }
    }

    /**
     * Redeploys the existing deployment
     *
     * @param uriInfo the uri info of the request
     * @return a response with a confirmation message or an error if a failure occurred
     */
    @POST @Path("redeploy")
    @Produces("application/json")
    public Response redeployDeployment(@Context UriInfo uriInfo) {
        try {
            // Same id list and the same exception-to-status mapping as deploy.
            deploymentManager.redeploy(id);
            return Response.ok("The deployments were redeployed").build();
        }
        catch (NotFoundException e) {
            return Response.status(404).entity("A deployment with that ID was not found").build();
        }
        catch (RegistryException e) {
            log.error("Error redeploying the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (PolicyException e) {
            return Response.status(400).entity("Policies do not allow redeploying that deployment: " +
                    e.getMessage()).build();
        }
        catch (IOException e) {
            log.error("Error redeploying the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (DeploymentException e) {
            return Response.status(400).entity("Error rdeploying the deployment").build();
        }
    }

    /**
     * Update the deployment by adding the applications, servers and clusters
     * from the deployments body request here.
     *
     * @param updateData the deployment request
     * @param uriInfo the uri info
     * @return a response with a deployment rest object or an error if any failure occurred
     * @throws ItemModifiedException in case an item was modified concurrently.
     */
    @PUT
    @Path("add")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateDeployment(DeploymentRequest updateData, @Context UriInfo uriInfo) throws ItemModifiedException {
        try
        {
            // Name is optional: a null name keeps the current one, and a given name is set on the
            // held object before any validation runs.
            String name = updateData.getName();
            if (name != null)
                deployment.setName(name);

            String lastModified = updateData.getLastModified();
            // lastModified is mandatory; without it the request ends with 422, though a name set
            // just above already sits on the held object.
            if (lastModified == null)
            {
                return Response.status(422).entity("Missing mandatory lastModified field.").build();
            }
            try
            {
                // The pattern expects an abbreviated day name, day, abbreviated month, four-digit
                // year, time with fractional seconds and a zone, read in the default locale;
                // parse(String) matches from the start and ignores trailing text, and a new
                // formatter is built per call so none is shared between threads.
                Date lastModifiedDate = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss.SS z").parse(lastModified);
                deployment.setLastModified(lastModifiedDate);
            }
            catch (ParseException ex)
            {
                // An unparseable value yields 422 with the raw input echoed back between angle
                // brackets.
                return error("Failed to interpret supplied lastModified <" + lastModified + ">", Response.status(422));
            }

            try {
                // Validation runs only after the date parses, so a bad date is reported even when
                // the body also has invalid names or ids.
                deploymentRequestManager.validate(updateData);
            }
            catch (NotValidNameException e) {
                // Each validator failure has its own status: a bad name gives 401, a bad id 402,
                // and any other request problem 500; the text joins the failure type's message
                // with the offending value.
                return Response.status(401).entity(e.getType().getMessage() + e.getName() + " is not a valid name").build();
            } catch (NotValidIdException ec) {
                return Response.status(402).entity(ec.getType().getMessage() + ec.getId() + " is not a valid id").build();
            } catch (NotValidRequestForFieldValidator e) {
                return error("The request is not the correct one, check inside the documentation",  Response.status(500));
            }
            // Cluster and server ids go into one target set, the way update takes them; for
            // example latest clusters {c1}, servers {s1} and request servers {s1, s2} give {c1,
            // s1, s2}, with the duplicate s1 collapsed.
            Set<String> serverIds = new HashSet<String>();
            serverIds.addAll(deployment.getLatest().getClusterIds());
            serverIds.addAll(deployment.getLatest().getServerIds());
            if (updateData.getClusters() != null){
                serverIds.addAll(updateData.getClusters());
            }
            if (updateData.getServers()!= null){
                serverIds.addAll(updateData.getServers());
            }
            // Starts from the latest applications, then adds the descriptor ApplicationDAO returns
            // for each requested id; duplicates collapse only as far as ApplicationDescriptor
            // equality allows.
            Set<ApplicationDescriptor> applications = new HashSet<ApplicationDescriptor>();
            applications.addAll(deployment.getLatest().getApplications());
            if (updateData.getApplications() != null){
                for (String toRemove : updateData.getApplications()){
                    applications.add(getApplicationDAO().get(toRemove));
                }
            }
            // update returns an id that is loaded straight away, so the response and later calls
            // on this instance see the stored state rather than the locally edited object.
            String newId = deploymentManager.update(deployment, serverIds, applications);
            deployment = deploymentManager.load(newId);
            return Response.ok(toDto(deployment, uriInfo, deploymentDAO)).build();
        }
        catch (NotFoundException e)
        {
            // Any NotFoundException from the block, whether from the lookups, update or load, is
            // reported as a missing deployment.
            return Response.status(404).entity("A deployment with that ID was not found").build();
        }
        catch (RegistryException e)
        {
            log.error("Error updating the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (DuplicateItemException e)
        {
            // DuplicateItemException from update is reported as a name clash with 409.
            return Response.status(409).entity("A deployment with that name already exists").build();
        }
        catch (PolicyException e)
        {
            return Response.status(400).entity("Policies do not allow updating that deployment: " + e.getMessage()).build();
        }
        catch (IOException e) {
            log.error("Error while updating the deployment.", e);
            return error("Error while updating the deployment", Response.status(500));
        }
    }

    /**
     * Unions each list of to's latest version into from's latest version in place, so data flows
     * from the second argument into the first; a null list on to leaves that field alone, while
     * from's lists must be non-null for the HashSet copies to succeed.
     */
    private void mergeDeploymentsAdd(Deployment from, Deployment to) {
        final DeploymentVersion oldVer = from.getLatest();

        final DeploymentVersion newVer = to.getLatest();

        // The HashSet removes duplicates, and the rebuilt list follows hash order; for example old
        // [a, b] with new [b, c] becomes a, b and c in some order.
        Set<org.mule.galaxy.ee.common.dto.ApplicationDescriptor> apps = new HashSet<org.mule.galaxy.ee.common.dto.ApplicationDescriptor> (oldVer.getApplications());
        if (newVer.getApplications() != null) {
            apps.addAll(newVer.getApplications());
            oldVer.setApplications(new ArrayList(apps));
        }

        // Server ids, server names, cluster names and cluster ids repeat the same union, each
        // written back only when to supplies that list.
        Set<String> serverIds = new HashSet<String>(oldVer.getServerIds());
        if (newVer.getServerIds() != null) {
            serverIds.addAll(newVer.getServerIds());
            oldVer.setServerIds(new ArrayList(serverIds));
        }

        Set<String> serverNames = new HashSet<String>(oldVer.getServerNames());
        if (newVer.getServerNames() != null) {
            serverNames.addAll(newVer.getServerNames());
            oldVer.setServerNames(new ArrayList(serverNames));
        }

        Set<String> clusterNames = new HashSet<String>(oldVer.getClusterNames());
        if (newVer.getClusterNames() != null) {
            clusterNames.addAll(newVer.getClusterNames());
            oldVer.setClusterNames(new ArrayList(clusterNames));
        }

        Set<String> clusterIds = new HashSet<String>(oldVer.getClusterIds());
        if (newVer.getClusterIds() != null) {
            clusterIds.addAll(newVer.getClusterIds());
            oldVer.setClusterIds(new ArrayList(clusterIds));
        }

    }

    /**
     * Update the deployment by removing the applications, servers and clusters
     * from the deployments body request here.
     *
     * @param removeData the deployment request
     * @param uriInfo the uri info
     * @return a response with a deployment rest object or an error if any failure occurred
     * @throws ItemModifiedException in case an item was modified concurrently.
     */
    @PUT
    @Path("remove")
    @Consumes("application/json")
    @Produces("application/json")
    public Response removeFromDeployment(DeploymentRequest removeData, @Context UriInfo uriInfo) throws ItemModifiedException {
        try
        {
            // Unlike add, the name is never changed here; lastModified is still mandatory and
            // parsed with the same pattern.
            String lastModified = removeData.getLastModified();
            if (lastModified == null)
            {
                return Response.status(422).entity("Missing mandatory lastModified field.").build();
            }
            try
            {
                Date lastModifiedDate = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss.SS z").parse(lastModified);
                deployment.setLastModified(lastModifiedDate);
            }
            catch (ParseException ex)
            {
                return error("Failed to interpret supplied lastModified <" + lastModified + ">", Response.status(422));
            }


            try {
                // Same validator and the same status mapping as add: 401 for names, 402 for ids,
                // 500 for other request problems.
                deploymentRequestManager.validate(removeData);
            } catch (NotValidNameException e) {
                return Response.status(401).entity(e.getType().getMessage() + e.getName() + " is not a valid name").build();
            } catch (NotValidIdException ec) {
                return Response.status(402).entity(ec.getType().getMessage() + ec.getId() + " is not a valid id").build();
            } catch (NotValidRequestForFieldValidator e) {
                return error("The request is not the correct one, check inside the documentation",  Response.status(500));
            }
            // Clusters and servers share one set, so an id listed under either heading removes a
            // matching id of the other kind; for example clusters {c1}, servers {s1, s2} minus
            // servers {s2} gives {c1, s1}, and ids not present are ignored.
            Set<String> serverIds = new HashSet<String>();
            serverIds.addAll(deployment.getLatest().getClusterIds());
            serverIds.addAll(deployment.getLatest().getServerIds());
            if (removeData.getClusters() != null){
                serverIds.removeAll(removeData.getClusters());
            }
            if (removeData.getServers()!= null){
                serverIds.removeAll(removeData.getServers());
            }
            // Each requested id is looked up and the descriptor removed; removal takes effect only
            // if the looked-up descriptor equals one already in the set.
            Set<ApplicationDescriptor> applications = new HashSet<ApplicationDescriptor>();
            applications.addAll(deployment.getLatest().getApplications());
            if (removeData.getApplications() != null){
                for (String toRemove : removeData.getApplications()){
                    applications.remove(getApplicationDAO().get(toRemove));
                }
            }
            // Update, then reload by the returned id, as in add.
            String newId = deploymentManager.update(deployment, serverIds, applications);
            deployment = deploymentManager.load(newId);
            return Response.ok(toDto(deployment, uriInfo, deploymentDAO)).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(404).entity("A deployment with that ID was not found").build();
        }
        catch (RegistryException e)
        {
            log.error("Registry Exception error deleting the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (DuplicateItemException e)
        {
            return Response.status(409).entity("A deployment with that name already exists").build();
        }
        catch (PolicyException e)
        {
            return Response.status(400).entity("Policies do not allow updating that deployment: " + e.getMessage()).build();
        }
        catch (IOException e) {
            log.error("IOException error while removing the deployment.", e);
            return error("Error while removing the deployment", Response.status(500));
        }
    }

    /**
     * Argument order is the reverse of mergeDeploymentsAdd: the first deployment is edited in
     * place and the second supplies the values to subtract.
     */
    private void mergeDeploymentsRemove(Deployment to, Deployment from) {
        final DeploymentVersion oldVer = to.getLatest();

        final DeploymentVersion newVer = from.getLatest();

        // Set difference per field; a null list on the second deployment leaves that field
        // unchanged, for example apps [x, y] minus [y] becomes [x].
        Set<org.mule.galaxy.ee.common.dto.ApplicationDescriptor> apps = new HashSet<org.mule.galaxy.ee.common.dto.ApplicationDescriptor> (oldVer.getApplications());
        if (newVer.getApplications() != null) {
            apps.removeAll(newVer.getApplications());
            oldVer.setApplications(new ArrayList(apps));
        }

        // Server ids, server names, cluster names and cluster ids repeat the same subtraction and
        // write-back.
        Set<String> serverIds = new HashSet<String>(oldVer.getServerIds());
        if (newVer.getServerIds() != null) {
            serverIds.removeAll(newVer.getServerIds());
            oldVer.setServerIds(new ArrayList(serverIds));
        }

        Set<String> serverNames = new HashSet<String>(oldVer.getServerNames());
        if (newVer.getServerNames() != null) {
            serverNames.removeAll(newVer.getServerNames());
            oldVer.setServerNames(new ArrayList(serverNames));
        }

        Set<String> clusterNames = new HashSet<String>(oldVer.getClusterNames());
        if (newVer.getClusterNames() != null) {
            clusterNames.removeAll(newVer.getClusterNames());
            oldVer.setClusterNames(new ArrayList(clusterNames));
        }

        Set<String> clusterIds = new HashSet<String>(oldVer.getClusterIds());
        if (newVer.getClusterIds() != null) {
            clusterIds.removeAll(newVer.getClusterIds());
            oldVer.setClusterIds(new ArrayList(clusterIds));
        }

    }


    /**
     * Delete the deployment.
     *
     * @param uriInfo the uri info
     * @return a response telling whether the deployment was deleted successfully or not; on failure an error
     * message is attached to the response
     */
    @DELETE
    @Produces("application/json")
    public Response deleteDeployment(@Context UriInfo uriInfo)
    {
        try
        {
            // Deletes through the same one-element id list the lifecycle endpoints use.
            deploymentManager.delete(id);
            return Response.ok("The deployments were deleted").build();
        }
        catch (AccessException e)
        {
            // Access denial is the only failure here with no body, just 401.
            return Response.status(401).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(404).entity("A deployment with that ID was not found").build();
        }
        catch (RegistryException e)
        {
            log.error("Error deleting the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (PolicyException e)
        {
            return Response.status(400).entity("Policies do not allow deleting that deployment: " +
                e.getMessage()).build();
        }
        catch (IOException e)
        {
            log.error("Error deleting the deployment.", e);
            return error("An internal error has occurred (" + e.getMessage() + ")",  Response.status(500));
        }
        catch (DeploymentException e) {
            // DeploymentException becomes 400 with a fixed text, as in the other lifecycle
            // endpoints.
            return Response.status(400).entity("Error deleting the deployment").build();
        }
    }

    /**
     * Create a REST deployment out of a model one.
     *
     * @param d the model deployment
     * @param uriInfo the uri info
     * @param deploymentDAO the deployment DAO
     * @return a REST deployment parsed out of the model deployment
     */
    static com.garletia.mmc.rest.dto.Deployment toDto(final Deployment d, final UriInfo uriInfo, DeploymentDAO deploymentDAO)
    {
        // Builds the REST form of a model deployment; it is static so DeploymentsResource can
        // convert each deployment in a listing, and a create response, the same way.
        com.garletia.mmc.rest.dto.Deployment dto = new com.garletia.mmc.rest.dto.Deployment();
        // href is the request's base URI followed by the path segments deployments and the
        // deployment id.
        dto.setHref(uriInfo.getBaseUriBuilder().path("deployments").path(d.getId()).build().toString());
        dto.setLastModified(d.getLastModified());
        dto.setId(d.getId());
        dto.setName(d.getName());
        dto.setReconciled(d.isReconciled());
        dto.setStatus(d.getStatus());
        // The latest version and its server id, cluster id, cluster name and application lists
        // must be non-null, since the HashSet copies and the loop below dereference them.
        DeploymentVersion latest = d.getLatest();
        // Copies go into new sets, so the DTO holds no model lists and duplicate ids collapse.
        dto.setServers(new HashSet<String>(latest.getServerIds()));
        dto.setClusterIds(new HashSet<String>(latest.getClusterIds()));
        dto.setClusterNames(new HashSet<String>(latest.getClusterNames()));
        List<? extends ApplicationDescriptor> applications = latest.getApplications();
        Set<String> applicationsIds = new HashSet<String>();
        // Applications are reduced to their ids; two descriptors with the same id give a single
        // entry.
        for (ApplicationDescriptor item : applications) {
            applicationsIds.add(item.getId());
        }
        dto.setApplications(applicationsIds);
        return dto;
    }

    /**
     *
     * @return deployment manager
     */
    public DeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    /**
     *
     * @return the deployment model object
     */
    public Deployment getDeployment() {
        // Returns the currently held deployment, which add and remove replace with the reloaded
        // one.
        return deployment;
    }

    /**
     *
     * @return the deployment DAO
     */
    public DeploymentDAO getDeploymentDAO() {
        return deploymentDAO;
    }

    /**
     * Set the request manager for creating a new deployment
     * @param deploymentRequestManager the request manager
     */
    public void setDeploymentRequestManager(RequestManager<Deployment> deploymentRequestManager) {
        // Replaces the validator that add and remove use from then on.
        this.deploymentRequestManager = deploymentRequestManager;
    }

    /**
     * Get the request manager for creating a new deployment
     * @return the request manager
     */
    public RequestManager<Deployment> getDeploymentRequestManager() {
        return deploymentRequestManager;
    }

    /**
     * Get the server manager
     * @return the server manager instance
     */
    public ServerManager getServerManager() {
        return serverManager;
    }

    /**
     * Get the application dao.
     * @return the application dao
     */
    public ApplicationDAO getApplicationDAO() {
        return applicationDAO;
    }


}
