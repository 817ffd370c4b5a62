/*
 * Subresource exposing the flows and endpoints of one cluster. Every call targets
 * MuleTargetId.clusterInstance(clusterId) through the FlowManager. Listing calls copy domain
 * objects into DTOs by matching bean properties and wrap them in Results with a count. Endpoint
 * start and stop first drop ids the flow does not report, and flow start, stop and pause send a
 * map from that single cluster target to a one-element FlowId list. FlowNotFoundException and
 * ServerDownException map to 404 with a plain string body, and other failures are logged and
 * returned as a 500 JSON error.
 */
package com.garletia.mmc.rest;

import static javax.ws.rs.core.Response.status;

import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.Results;
import org.springframework.beans.BeanUtils;

public class ClusterFlowResource extends AbstractResource {

	/**
	 * Shared by all requests on this instance; it does the actual work against the cluster.
	 */
	private FlowManager flowManager;
	/**
	 * Cluster id captured when the subresource is created; it selects the target of every call.
	 */
	private String clusterId;
	
	
	public ClusterFlowResource(FlowManager flowManager, String cluster){
		this.flowManager=flowManager;
		this.clusterId=cluster;
	}
	
	@GET
    @Produces({"application/json", "plain/text"})
	public Response getFlows(
			@DefaultValue("false")
			@QueryParam("refreshStats") Boolean refreshStats, 
			@Context UriInfo uriInfo){
		try {
			List<Flow> flowList = flowManager.listFlows(MuleTargetId.clusterInstance(clusterId),refreshStats);
			return Response.ok(toDtos(flowList, uriInfo)).build();
		} catch (ServerDownException e){
			// The 404 body here is a plain string, not the ErrorMessage JSON produced by error().
			return Response.status(404).entity("The specified server is currently down.").build();
		} catch (Exception e) {
			log.error("Error while listing flows",e);
			return error("Error while listing flows", status(500));
		}
	}
	
	/**
	 * BeanUtils.copyProperties copies each readable property of the domain Flow to a writable DTO
	 * property with the same name and a compatible type; the count is the source list size, which
	 * equals the number of DTOs.
	 */
	private Results<com.garletia.mmc.rest.dto.Flow> toDtos(List<Flow> flowList, UriInfo uriInfo){
		ArrayList<com.garletia.mmc.rest.dto.Flow> dtos=new ArrayList<com.garletia.mmc.rest.dto.Flow>();
		for (Flow f : flowList){
			com.garletia.mmc.rest.dto.Flow dto = new com.garletia.mmc.rest.dto.Flow();
			BeanUtils.copyProperties(f,dto);
			dtos.add(dto);
		}
		return new Results<com.garletia.mmc.rest.dto.Flow>(dtos, flowList.size());
	}
	
	@GET
    @Path("{flowName}/{application}/endpoints")
    @Produces({"application/json", "plain/text"})
	public Response getEndpoints(@PathParam("application") String application, @PathParam("flowName") String name, @Context UriInfo uriInfo){
		try {
			FlowId flowId = new FlowId(application,name);
			List<Endpoint> endpointList = flowManager.getEndpoints(MuleTargetId.clusterInstance(clusterId), flowId);
			return Response.ok(endpointToDtos(endpointList, uriInfo)).build();
		} catch (FlowNotFoundException e){
			return Response.status(404).entity("The specified flow doesn't exists.").build();
		} catch (Exception e){
			log.error("Error while getting endpoints from flow:"+application+name+" inside cluster:"+clusterId,e);
			return error("Error while getting endpoints",status(500));
		}
	}
	
	/**
	 * Same property-copy conversion as toDtos, applied to endpoints.
	 */
	private Results<com.garletia.mmc.rest.dto.Endpoint> endpointToDtos(List<Endpoint> endpointList, UriInfo uriInfo){
		ArrayList<com.garletia.mmc.rest.dto.Endpoint> dtos=new ArrayList<com.garletia.mmc.rest.dto.Endpoint>();
		for (Endpoint e : endpointList){
			com.garletia.mmc.rest.dto.Endpoint dto = new com.garletia.mmc.rest.dto.Endpoint();
			BeanUtils.copyProperties(e,dto);
			dtos.add(dto);
		}
		return new Results<com.garletia.mmc.rest.dto.Endpoint>(dtos, endpointList.size());
	}
	
	@POST
    @Path("{flowName}/{application}/endpoints/{endpointId}/start")
    @Produces({"application/json", "plain/text"})
	public Response startEndpoint(@PathParam("application")String application, @PathParam("flowName")String name, @PathParam("endpointId")String endpointId,@Context UriInfo uriInfo){
		FlowId flowId = new FlowId(application,name);
		// A null id skips all work and falls through to the 409 at the end.
		if ((endpointId != null)){
			try {
				List<String> endpoints = new ArrayList<String>();
				endpoints.add(endpointId);

				// The flow's endpoints are fetched first so unknown ids can be removed before any
				// start; e.g. a flow with endpoints a and b and a request for c leaves an empty
				// list, which falls through to 409.
				filterRealEndpoints(endpoints,flowManager.getEndpoints(MuleTargetId.clusterInstance(clusterId), flowId));		
				if (!endpoints.isEmpty()){
					flowManager.startEndpoints(MuleTargetId.clusterInstance(clusterId), flowId, endpoints);
					// The response echoes the ids that were actually sent to the flow manager.
					return Response.status(200).entity(endpoints).build();
				}
			} catch (FlowNotFoundException e) {
				return Response.status(404).entity("The flow doen't exists").build();
			} catch (Exception e) {
				log.error("Error while starting endpoints",e);
				return error("Error while starting endpoints",status(500));
			} 
		}
		// Reached when the id is null or was removed because the flow does not report it.
		return Response.status(409).entity("No valid endpoints names specified").build();
	}
	
	// Drops the entered endpoint ids that are not present in the flow.
	private void filterRealEndpoints(List<String> endpointsEntered, List<Endpoint> endpoints) {
		// Collects the ids the flow reports; when the flow reports none, the entered list is left
		// unchanged.
		List<String> temp = new ArrayList<String>();
		if (!endpoints.isEmpty()){
			for(Endpoint e : endpoints){
				temp.add(e.getId());
			}
			// Removes in place, so the caller's list holds only ids present in the flow.
			endpointsEntered.removeIf(s -> !temp.contains(s));
		}
		
	}

	@POST
    @Path("{flowName}/{application}/endpoints/{endpointId}/stop")
    @Produces({"application/json", "plain/text"})
	public Response stopEndpoint(@PathParam("application")String application, @PathParam("flowName")String name, @PathParam("endpointId")String endpointId,@Context UriInfo uriInfo){
		FlowId flowId = new FlowId(application,name);
		if ((endpointId != null)){
			try {
				List<String> endpoints = new ArrayList<String>();
				endpoints.add(endpointId);
				// Same filtering as startEndpoint, so stop is sent only for ids the flow reports.
				filterRealEndpoints(endpoints,flowManager.getEndpoints(MuleTargetId.clusterInstance(clusterId), flowId));		
				if (!endpoints.isEmpty()){
					flowManager.stopEndpoints(MuleTargetId.clusterInstance(clusterId), flowId, endpoints);
					return Response.status(200).entity(endpoints).build();
				}
			} catch (FlowNotFoundException e) {
				return Response.status(404).entity("The flow doen't exists").build();
			} catch (Exception e) {
				log.error("Error while stoping endpoints",e);
				return error("Error while stopping endpoints",status(500));
			} 
		}
		// Reached when the id is null or was removed by the filter.
		return Response.status(409).entity("No valid endpoints name specified").build();
	}

	@POST
    @Path("{flowName}/{application}/start")
    @Produces({"application/json", "plain/text"})
	public Response startFlow(@PathParam("application") String application,@PathParam("flowName")String name,@PathParam("ttl") long ttl, @Context UriInfo uriInfo){
		FlowId flowId=new FlowId(application,name);
		try {
			List<FlowId> flows=new ArrayList<FlowId>();
			flows.add(flowId);
			// startFlows takes a map from target to flows, which allows several targets per call;
			// here it holds one entry for this cluster.
			Map<MuleTargetId,List<FlowId>> flowmap=new HashMap<MuleTargetId,List<FlowId>>();
			flowmap.put(MuleTargetId.clusterInstance(clusterId), flows);
			// The ttl value is passed through to the flow manager without checks.
			flowManager.startFlows(flowmap, ttl);
			return Response.status(200).entity("The flow started succesfully").build();
		} catch (Exception e) {
			log.error("Error while starting flow:"+application+"/"+name,e);
			return error("Error while starting flow",status(500));
		}
		
	}
	
	@POST
    @Path("{flowName}/{application}/stop")
    @Produces({"application/json", "plain/text"})
	public Response stopFlow(@PathParam("application") String application,@PathParam("flowName") String name, @Context UriInfo uriInfo){
		FlowId flowId=new FlowId(application,name);
		try {
			List<FlowId> flows=new ArrayList<FlowId>();
			flows.add(flowId);
			Map<MuleTargetId,List<FlowId>> flowmap=new HashMap<MuleTargetId,List<FlowId>>();
			flowmap.put(MuleTargetId.clusterInstance(clusterId), flows);
			// Unlike startFlows, stopFlows takes only the target map.
			flowManager.stopFlows(flowmap);
			return Response.status(200).entity("The flow stopped succesfully").build();
		}
		catch (Exception e){
			log.error("Error while stoping flow:"+application+"/"+name,e);
			return error("Error while stopping flow",status(500));
		}
	}

	@POST
    @Path("{flowName}/{application}/pause")
    @Produces({"application/json", "plain/text"})
	public Response pauseFlow(@PathParam("application") String application,@PathParam("flowName") String name,@Context UriInfo uriInfo){
		FlowId flowId=new FlowId(application,name);
		try {
			List<FlowId> flows=new ArrayList<FlowId>();
			flows.add(flowId);
			Map<MuleTargetId,List<FlowId>> flowmap=new HashMap<MuleTargetId,List<FlowId>>();
			flowmap.put(MuleTargetId.clusterInstance(clusterId), flows);
			// Pausing uses the same single-entry target map as start and stop.
			flowManager.pauseFlows(flowmap);
			return Response.status(200).entity("The flow paused succesfully").build();
		}
		catch (Exception e){
			log.error("Error while pausing flow:"+application+"/"+name,e);
			return error("Error while pausing flow",status(500));
		}
	}
}
