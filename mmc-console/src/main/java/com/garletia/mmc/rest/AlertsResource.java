/*
 * Serves raised alerts as an Atom feed under "alerts". getFeed asks the AlertManager for one page
 * of alerts, optionally for a single server, and turns each alert into a feed entry. The
 * collaborators arrive through setters, and alertManager must be set before the first request.
 */
package com.garletia.mmc.rest;

import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.RaisedAlert;

import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.mule.galaxy.Registry;

@Produces(MediaType.APPLICATION_ATOM_XML)
@Consumes(MediaType.APPLICATION_ATOM_XML)
@Path("alerts")
public class AlertsResource extends AbstractResource {

    private Registry registry;
    private AlertManager alertManager;
/**
 * One Abdera instance is shared by every request and builds each new feed.
 */
private Abdera abdera = Abdera.getInstance();
    /**
     * A missing start is bound as 0 because it is a primitive int with no default, while a missing
     * count becomes 100; both go to the alert manager unchanged as the page bounds.
     */
    @Deprecated
    @GET
    @Produces(MediaType.APPLICATION_ATOM_XML)
    @Consumes(MediaType.APPLICATION_ATOM_XML)
    public Feed getFeed(@QueryParam("serverId") String serverId,
                        @QueryParam("start") int start,
                        @QueryParam("count") @DefaultValue("100") int count,
                        @Context UriInfo uriInfo) {
        Feed feed = abdera.newFeed();
        feed.setId("tag:console.example,2010:mmc:alerts");
        feed.setTitle("Alerts");
        // The feed's updated time is the moment of the request, not the newest alert's time.
        feed.setUpdated(new Date());
        // The self link is the full request URI, query included, so it keeps serverId, start and
        // count.
        feed.addLink(uriInfo.getRequestUri().toString(), "self");
        for (RaisedAlert alert : alertManager.getRaisedAlerts(serverId, start, count).getData()) {
            Entry entry = feed.addEntry();
            // Entry ids are the fixed tag prefix plus the alert id, so an alert keeps the same id
            // across requests.
            entry.setId(getAlertAtomId(alert));
            entry.setTitle(alert.getName());
            // The alert timestamp is read as epoch milliseconds by the Date(long) constructor.
            entry.setUpdated(new Date(alert.getTimestamp()));
        }
        return feed;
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
