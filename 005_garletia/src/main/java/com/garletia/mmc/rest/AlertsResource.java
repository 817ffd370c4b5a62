package com.garletia.mmc.rest;

import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.RaisedAlert;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Feed;
import org.mule.galaxy.Registry;

@Produces(MediaType.APPLICATION_ATOM_XML)
@Consumes(MediaType.APPLICATION_ATOM_XML)
@Path("alerts")
public class AlertsResource extends AbstractResource {

    private Registry registry;
    private AlertManager alertManager;
private Abdera abdera = Abdera.getInstance();
    @Deprecated
    @GET
    @Produces(MediaType.APPLICATION_ATOM_XML)
    @Consumes(MediaType.APPLICATION_ATOM_XML)
    public Feed getFeed(@QueryParam("serverId") String serverId,
                        @QueryParam("start") int start,
                        @QueryParam("count") int count,
                        @Context UriInfo uriInfo) {

        return null;
    }

    private String getAlertAtomId(RaisedAlert alert) {
        return "tag:console.example,2010:mmc:alerts:" + alert.getId();
    }
    
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }
}
