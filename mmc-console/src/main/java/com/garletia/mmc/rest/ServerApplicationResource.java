/*
 * JAX-RS sub-resource for the applications on one server. GET returns the application list as
 * JSON, and the start, stop and restart POSTs pass the name from the path straight to
 * ApplicationService. Each POST answers 200 with an empty body. Any exception from the service is
 * not caught here.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.Server;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.mule.galaxy.Results;

public class ServerApplicationResource extends AbstractResource {

  private final Server server;
  private ApplicationService applicationService;

  public ServerApplicationResource(Server server, ApplicationService applicationService) {
    this.server = server;
    this.setApplicationService(applicationService);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getApplications() {
    // The list is copied into an ArrayList for the Results data, and a second list() call supplies
    // the count passed as the total.
    return Response.status(200).entity(new Results<>(new ArrayList<>(applicationService.list()), applicationService.list().size())).build();
  }

  @POST
  @Path("{applicationName}/start")
  @Produces(MediaType.APPLICATION_JSON)
  public Response startApplication(@PathParam("applicationName") String application) {
    applicationService.start(application);
    return Response.ok().build();
  }

  @POST
  @Path("{applicationName}/stop")
  @Produces(MediaType.APPLICATION_JSON)
  public Response stopApplication(@PathParam("applicationName") String application) {
    applicationService.stop(application);
    return Response.ok().build();
  }

  @POST
  @Path("{applicationName}/restart")
  @Produces(MediaType.APPLICATION_JSON)
  public Response restartApplication(@PathParam("applicationName") String application) {
    applicationService.restart(application);
    return Response.ok().build();
  }

  public Server getServer() {
    return server;
  }

	/**
	 * The constructor stores the service through this setter, so a replacement set later is what
	 * the handlers use.
	 */
	public void setApplicationService(ApplicationService applicationService) {
		this.applicationService = applicationService;
	}

	public ApplicationService getApplicationService() {
		return applicationService;
	}

}
