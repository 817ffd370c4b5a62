/*
 * Subresource that returns one application's registry tree as JSON. getApplication reads every
 * item under "/Applications/" plus the application name from the RegistryService. It then converts
 * the items recursively into ApplicationInfo objects whose versions list holds the children.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.rest.dto.ApplicationInfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.repository.RegistryService;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ApplicationResource {

    private RegistryService registry;
    private String app;
    private UriInfo uriInfo;

    public ApplicationResource(String app,
            Boolean showHidden,
            RegistryService registry,
            UriInfo uriInfo) {
        this.registry = registry;
        this.app = app;
        this.uriInfo = uriInfo;

    }

    @GET
    @Produces({"application/json", "plain/text"})    
    public Response getApplication() {
        try {
            // Only the data collection is sent as the entity; the total computed alongside it is
            // not part of the body.
            return Response.status(200).entity(toApplicationsInfo(registry.getItemsWithAllChildren("/Applications/" + app), uriInfo).getData()).build();

        } catch (ItemNotFoundException e) {
            // A null item collection is turned into ItemNotFoundException by toApplicationsInfo
            // and ends up here as 404.
            return Response.status(404).build();
        } catch (Exception e) {
            // Any other failure gives a bare 500 with no entity.
            return Response.status(500).build();
        }
    }

    public ApplicationsResponse toApplicationsInfo(Collection<ItemInfo> items, UriInfo uriInfo) throws ItemNotFoundException {
        Collection<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        // Null means the path was not found, while an empty collection is a valid result with
        // empty data and a total of 0.
        if (items == null) {
            throw new ItemNotFoundException();
        }
        for (ItemInfo it : items) {
            apps.add(toApplicationInfo(it, uriInfo));
        }
        ApplicationsResponse resp = new ApplicationsResponse();
        resp.setData(apps);
        resp.setTotal(apps.size());
        return resp;
    }

    protected ApplicationInfo toApplicationInfo(ItemInfo item, UriInfo uriInfo) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.setId(item.getId());
        appInfo.setName(item.getName());
        // Only artifact versions get a parent path and a link; the id is wrapped in single quotes
        // in the path, e.g. id abc gives base URI plus "repository/'abc'".
        if (item.isArtifactVesrion()) {
            appInfo.setParentPath(item.getParentPath());
            appInfo.setHref(uriInfo.getBaseUriBuilder().path("repository/'" + item.getId() + "'").build().toString());
        }
        // A null child list marks a leaf, so recursion stops here.
        if (item.getItems() == null) {
            return appInfo;
        }
        // The versions list is created only when there are children, so a leaf with an empty child
        // list has no versions list.
        if (!item.getItems().isEmpty()) {
            appInfo.setVersions(new ArrayList<ApplicationInfo>());
        }
        for (ItemInfo others : item.getItems()) {
            // Recursion follows the item tree, so each child and its own children are nested in
            // the same way.
            appInfo.getVersions().add(toApplicationInfo(others, uriInfo));
        }

        return appInfo;
    }

    /**
     * JSON body shape holding the converted items and their count.
     */
    public static class ApplicationsResponse {

        private Collection<ApplicationInfo> data;
        private long total;

        public void setData(Collection<ApplicationInfo> data) {
            this.data = data;
        }

        public Collection<ApplicationInfo> getData() {
            return data;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public long getTotal() {
            return total;
        }
    }
}
