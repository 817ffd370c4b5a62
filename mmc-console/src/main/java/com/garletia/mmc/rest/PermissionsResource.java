/*
 * Serves the permission list given at construction as a DTO that holds only the permission names.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.rest.dto.Permissions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.security.Permission;

public class PermissionsResource extends AbstractResource {

    /**
     * Held as given; each GET reads its current contents.
     */
    private List<Permission> permissions;
    
    public PermissionsResource(List<Permission> permissions) {
        this.permissions = permissions;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissions(@Context UriInfo uriInfo) {
        return Response.ok(toDto(permissions, uriInfo)).build();
    }
    
    /**
     * Collects names into a HashSet, so duplicates collapse and order is not kept: READ, READ,
     * WRITE becomes {READ, WRITE}. Being static, it can be called without an instance.
     */
    static Permissions toDto(List<Permission> permissions, UriInfo uriInfo) {
        Permissions dto = new Permissions();
        
        Set<String> permissionNames = new HashSet<String>();
        for (Permission permission : permissions) {
            
            String name = permission.getName();
            
            permissionNames.add(name);
        }
        
        dto.setPermissions(permissionNames);
        
        return dto;
    }

}
