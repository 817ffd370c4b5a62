/*
 * Serves REST calls that list flows and inspect, start and stop flows and their endpoints on one
 * standalone server whose id is fixed at construction. Handlers for a single flow build a FlowId
 * from the application and flow name in the path, delegate to FlowManager, and turn the outcome
 * into a Response. List results are copied into DTOs and wrapped in Results with a total. The
 * endpoint start and stop handlers first fetch the flow's endpoints to filter the requested id, so
 * each one makes two FlowManager calls.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.Results;
import org.springframework.beans.BeanUtils;

public class FlowResource extends AbstractResource
{
    /**
     * Target of every call; all flow and endpoint operations are delegated here.
     */
    private FlowManager flowManager;
    /**
     * Id of the single standalone server this instance serves. Listing and endpoint calls wrap it
     * with MuleTargetId.standAloneInstance, while startFlow and stopFlow receive it as a bare
     * string.
     */
    private String serverId;

    public FlowResource(FlowManager flowManager, String serverId)
    {
        setFlowManager(flowManager);
        setServerId(serverId);
    }

    /**
     * Lists the server's flows. refreshStats defaults to false when the query parameter is absent
     * and is passed through unchanged. A down server maps to 404 rather than a 5xx status, and any
     * other failure is logged and returned as a 500 error body.
     */
    @GET
    @Produces(
    { MediaType.APPLICATION_JSON, "plain/text" })
    public Response getFlows(@DefaultValue("false") @QueryParam("refreshStats") Boolean refreshStats, @Context UriInfo uriInfo)
    {
        try
        {
            List<Flow> flowList = flowManager.listFlows(MuleTargetId.standAloneInstance(serverId), refreshStats);
            return Response.ok(toDtos(flowList, uriInfo)).build();
        } catch (ServerDownException e)
        {
            return Response.status(404).entity("The specified server is currently down.").build();
        } catch (Exception e)
        {
            log.error("Error while listing flows", e);
            return error("Error while listing flows", Response.status(500));
        }
    }

    /**
     * Copies each domain Flow into a DTO Flow by matching bean property names with Spring
     * BeanUtils, so only properties present on both sides carry over. Results gets the input size
     * as its total, which equals the DTO count because every flow yields one DTO; an empty list
     * gives an empty Results with total 0.
     */
    private Results<com.garletia.mmc.rest.dto.Flow> toDtos(List<Flow> flowList, UriInfo uriInfo)
    {
        ArrayList<com.garletia.mmc.rest.dto.Flow> dtos = new ArrayList<com.garletia.mmc.rest.dto.Flow>();
        for (Flow f : flowList)
        {
            com.garletia.mmc.rest.dto.Flow dto = new com.garletia.mmc.rest.dto.Flow();
            BeanUtils.copyProperties(f, dto);
            dtos.add(dto);
        }
        return new Results<com.garletia.mmc.rest.dto.Flow>(dtos, flowList.size());
    }

    /**
     * The path puts the flow name before the application, but FlowId is built as (application,
     * name), so keep that order when changing either one. FlowNotFoundException becomes 404, and
     * anything else becomes a logged 500.
     */
    @GET
    @Path("{flowName}/{application}/endpoints")
    @Produces(
    { MediaType.APPLICATION_JSON, "plain/text" })
    public Response getEndpoints(@PathParam("application") String application, @PathParam("flowName") String name, @Context UriInfo uriInfo)
    {
        try
        {
            FlowId flowId = new FlowId(application, name);
            List<Endpoint> endpointList = flowManager.getEndpoints(MuleTargetId.standAloneInstance(serverId), flowId);
            return Response.ok(endpointToDtos(endpointList, uriInfo)).build();
        } catch (FlowNotFoundException e)
        {
            return Response.status(404).entity("The specified flow doesn't exists.").build();
        } catch (Exception e)
        {
            log.error("Error while getting endpoints from flow:" + application + name + " inside server:" + serverId, e);
            return error("Error while getting endpoints", Response.status(500));
        }
    }

    /**
     * Same property-copy conversion as toDtos, applied to endpoints.
     */
    private Results<com.garletia.mmc.rest.dto.Endpoint> endpointToDtos(List<Endpoint> endpointList, UriInfo uriInfo)
    {
        ArrayList<com.garletia.mmc.rest.dto.Endpoint> dtos = new ArrayList<com.garletia.mmc.rest.dto.Endpoint>();
        for (Endpoint e : endpointList)
        {
            com.garletia.mmc.rest.dto.Endpoint dto = new com.garletia.mmc.rest.dto.Endpoint();
            BeanUtils.copyProperties(e, dto);
            dtos.add(dto);
        }
        return new Results<com.garletia.mmc.rest.dto.Endpoint>(dtos, endpointList.size());
    }

    /**
     * Starts one endpoint after checking its id against the endpoints the flow currently reports.
     * Example: for a flow with endpoints a and b, a request for c leaves the list empty and
     * returns 409, while a request for a starts [a] and returns 200 with [a] as the body. The
     * endpoint lookup runs inside the try, so a missing flow surfaces as 404 before anything is
     * started.
     */
    @POST
    @Path("{flowName}/{application}/endpoints/{endpointId}/start")
    @Produces(
    { MediaType.APPLICATION_JSON, "plain/text" })
    public Response startEndpoint(@PathParam("application") String application, @PathParam("flowName") String name,
            @PathParam("endpointId") String endpointId, @Context UriInfo uriInfo)
    {

        FlowId flowId = new FlowId(application, name);
        if (endpointId != null)
        {
            try
            {
                List<String> endpoints = new ArrayList<String>();
                endpoints.add(endpointId);
                filterRealEndpoints(endpoints, flowManager.getEndpoints(MuleTargetId.standAloneInstance(serverId), flowId));
                if (!endpoints.isEmpty())
                {
                    flowManager.startEndpoints(MuleTargetId.standAloneInstance(serverId), flowId, endpoints);
                    return Response.status(200).entity(endpoints).build();
                }
            } catch (FlowNotFoundException e)
            {
                return Response.status(404).entity("The flow doen't exists").build();
            } catch (Exception e)
            {
                log.error("Error while starting endpoints", e);
                return error("Error while starting endpoints", Response.status(500));
            }
        }
        return Response.status(409).entity("No valid endpoints names specified").build();
    }

    /**
     * Narrows endpointsEntered in place to the ids that appear among the flow's endpoints, so
     * callers read the result from their own list. When the flow reports no endpoints, the entered
     * list is left unchanged.
     */
    private void filterRealEndpoints(List<String> endpointsEntered, List<Endpoint> endpoints)
    {
        List<String> temp = new ArrayList<String>();
        if (!endpoints.isEmpty())
        {
            for (Endpoint e : endpoints)
                temp.add(e.getId());
            // drop every entered id that is not one of the flow's endpoints
            endpointsEntered.retainAll(temp);
        }
    }

    /**
     * Mirror of startEndpoint for stopping: the same id check and the same 404, 409 and 500
     * outcomes, followed by stopEndpoints with the filtered list.
     */
    @POST
    @Path("{flowName}/{application}/endpoints/{endpointId}/stop")
    @Produces(
    { MediaType.APPLICATION_JSON, "plain/text" })
    public Response stopEndpoint(@PathParam("application") String application, @PathParam("flowName") String name,
            @PathParam("endpointId") String endpointId, @Context UriInfo uriInfo)
    {
        FlowId flowId = new FlowId(application, name);
        if (endpointId != null)
        {
            try
            {
                List<String> endpoints = new ArrayList<String>();
                endpoints.add(endpointId);
                filterRealEndpoints(endpoints, flowManager.getEndpoints(MuleTargetId.standAloneInstance(serverId), flowId));
                if (!endpoints.isEmpty())
                {
                    flowManager.stopEndpoints(MuleTargetId.standAloneInstance(serverId), flowId, endpoints);
                    return Response.status(200).entity(endpoints).build();
                }
            } catch (FlowNotFoundException e)
            {
                return Response.status(404).entity("The flow doen't exists").build();
            } catch (Exception e)
            {
                log.error("Error while stoping endpoints", e);
                return error("Error while stopping endpoints", Response.status(500));
            }
        }
        return Response.status(409).entity("No valid endpoints name specified").build();
    }

    /**
     * Starts the whole flow, handing the ttl parameter and the raw serverId to
     * FlowManager.startFlow. Only a missing flow is told apart, as 404.
     */
    @POST
    @Path("{flowName}/{application}/start")
    @Produces(
    { MediaType.APPLICATION_JSON, "plain/text" })
    public Response startFlow(@PathParam("application") String application, @PathParam("flowName") String name,
            @PathParam("ttl") long ttl, @Context UriInfo uriInfo)
    {
        FlowId flowId = new FlowId(application, name);
        try
        {
            flowManager.startFlow(serverId, flowId, ttl);
            return Response.status(200).entity("The flow started succesfully").build();
        } catch (FlowNotFoundException e)
        {
            return Response.status(404).entity("The flow doen't exists").build();
        } catch (Exception e)
        {
            log.error("Error while starting flow:" + application + "/" + name, e);
            return error("Error while starting flow", Response.status(500));
        }
    }

    /**
     * Stops the whole flow; errors are mapped exactly as in startFlow.
     */
    @POST
    @Path("{flowName}/{application}/stop")
    @Produces(
    { MediaType.APPLICATION_JSON, "plain/text" })
    public Response stopFlow(@PathParam("application") String application, @PathParam("flowName") String name, @Context UriInfo uriInfo)
    {
        FlowId flowId = new FlowId(application, name);
        try
        {
            flowManager.stopFlow(serverId, flowId);
            return Response.status(200).entity("The flow stopped succesfully").build();
        } catch (FlowNotFoundException e)
        {
            return Response.status(404).entity("The flow doen't exists").build();
        } catch (Exception e)
        {
            log.error("Error while stoping flow:" + application + "/" + name, e);
            return error("Error while stopping flow", Response.status(500));
        }
    }

    /**
     * Set by the constructor; replacing it later affects every request this instance handles
     * afterwards.
     */
    public void setFlowManager(FlowManager flowManager)
    {
        this.flowManager = flowManager;
    }

    public FlowManager getFlowManager()
    {
        return flowManager;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getServerId()
    {
        return serverId;
    }

}
