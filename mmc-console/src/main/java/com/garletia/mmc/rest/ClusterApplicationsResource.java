package com.garletia.mmc.rest;

import static javax.ws.rs.core.Response.status;

import com.garletia.mmc.ClusterApplication;
import com.garletia.mmc.cluster.ClusterApplicationService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.mule.galaxy.Results;
import org.mule.galaxy.web.client.RPCException;

/**
 * Manages applications that belong to a cluster.
 */
public class ClusterApplicationsResource extends AbstractResource {

    /**
     * Every operation on this resource targets this cluster. It is fixed at construction.
     */
    private String clusterId;

    private ClusterApplicationService clusterApplicationService;

    public ClusterApplicationsResource(String clusterId, ClusterApplicationService clusterApplicationService) {
        this.clusterId = clusterId;
        this.clusterApplicationService = clusterApplicationService;
    }

    /**
     * Lists cluster applications.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
	public Response getApplications() {
		try {
			// Copies the service result into a list so its size can be reported as the total
			// count.
			List<ClusterApplication> res = new ArrayList<ClusterApplication>(
					clusterApplicationService.list(clusterId));

			// Results carries both the DTO list and the count. For example, three applications
			// give three DTOs and a count of 3.
			return Response.ok(new Results(toDtos(res), res.size())).build();
		} catch (RPCException e) {
			return error("Error when listing cluster applications", status(400));
		}
	}
    
    /**
     * Translates to DTOs.
     */
    private List<com.garletia.mmc.rest.dto.ClusterApplication> toDtos(List<ClusterApplication> capps){
    	// Keeps the input order. An empty input gives an empty list.
    	List<com.garletia.mmc.rest.dto.ClusterApplication> res = new ArrayList<com.garletia.mmc.rest.dto.ClusterApplication>();
    	for (ClusterApplication cap : capps){
    		res.add(toDto(cap));
    	}
    	return res;
    }
    
    /**
     * Translates to a DTO.
     */
    private com.garletia.mmc.rest.dto.ClusterApplication toDto(ClusterApplication cap) {
    	// Only the name, running node count and status are exposed to the client.
    	com.garletia.mmc.rest.dto.ClusterApplication res = new com.garletia.mmc.rest.dto.ClusterApplication();
    	res.setName(cap.getName());
    	res.setNodesRunning(cap.getNodesRunning());
    	res.setStatus(cap.getStatus());
    	return res;
	}


	/**
     * Start an application on all servers in the cluster.
     *
     * @param application name of the application
     *
     * @return Response containing the started application name and count.
     */
	@POST
    @Path("/{application}/start")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response startApplication(@PathParam("application") String application) {
        // The single path name is wrapped in a list because the service works on lists. The
        // response echoes that list with a count of 1.
        if (application != null) {
            List<String> applications = new ArrayList<String>();
            applications.add(application);
            // Nothing is caught here, so any exception from the service leaves this method.
            clusterApplicationService.start(clusterId, applications);

            return Response.ok(new Results(applications, applications.size())).build();
        }
        return error("At least one application name must be supplied", status(400));
    }

    /**
     * Stop an application on all servers in the cluster.
     *
     * @param application name of the application
     *
     * @return Response containing the stopped application name and count.
     */
    @POST
    @Path("/{application}/stop")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopApplication(@PathParam("application") String application) {
        // Same shape as startApplication, calling stop on the service.
        if (application != null) {
            List<String> applications = new ArrayList<String>();
            applications.add(application);
            clusterApplicationService.stop(clusterId, applications);

            return Response.ok(new Results(applications, applications.size())).build();
        }
        return error("At least one application name must be supplied", status(400));
    }

    /**
     * Restart an application on all servers in the cluster.
     *
     * @param application name of the application
     *
     * @return Response containing the restarted application name and count.
     */
    @POST
    @Path("/{application}/restart")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response restartApplication(@PathParam("application") String application) {
        // Same shape as startApplication, calling restart on the service.
        if (application != null) {
            List<String> applications = new ArrayList<String>();
            applications.add(application);
            clusterApplicationService.restart(clusterId, applications);

            return Response.ok(new Results(applications, applications.size())).build();
        }
        return error("At least one application name must be supplied", status(400));
    }
  
}
