/*
 * Handles a single user group on behalf of UserGroupsResource.getGroup, which passes in the group
 * and the permissions granted to it at that moment. GET returns the group as JSON, DELETE removes
 * it by id, and PUT replaces its name, description and permission set. The static toDto is shared
 * with UserGroupsResource to build the JSON form: an href under usergroups/{name}, the bean
 * properties and the permission ids. PUT checks every requested id before changing anything, then
 * saves the group, grants the requested ids and revokes those that were granted but not requested.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.rest.dto.UserGroup;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.springframework.beans.BeanUtils;

public class UserGroupResource extends AbstractResource
{
    /**
     * The domain group; updateGroup mutates it in place before saving it.
     */
    private final Group group;
    /**
     * Snapshot of the grants taken when the locator ran. updateGroup uses it as the baseline for
     * revocation and does not refresh it.
     */
    private List<Permission> permissions;
    private AccessControlManager accessControlManager;

    public UserGroupResource(Group group, List<Permission> permissions, UserGroupsResource groupsResource, AccessControlManager accessControlManager)
    {
        this.group = group;
        this.permissions = permissions;
        this.accessControlManager = accessControlManager;
    }


    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroup(@Context UriInfo uriInfo)
    {
        return Response.ok(toDto(group, permissions, uriInfo)).build();
    }

    /**
     * The href is built from the group name rather than its id, so group "ops" becomes
     * {base}/usergroups/ops. Permission ids keep the order of the given list.
     */
    static UserGroup toDto(Group g, List<Permission> permissions, UriInfo uriInfo)
    {
        UserGroup dto = new UserGroup();
        dto.setHref(uriInfo.getBaseUriBuilder().path("usergroups").path(g.getName()).build().toString());
        BeanUtils.copyProperties(g,dto);

        List<String> permissionIds = new ArrayList<String>();
        for(Permission permission:permissions)
        {

            String id = permission.getId();

            permissionIds.add(id);
        }

        dto.setPermissions(permissionIds);
        return dto;
    }
	
	
  /**
   * Deletes by group id; any exception becomes a 500 carrying its message.
   */
  @DELETE
  @Produces({MediaType.APPLICATION_JSON})
  public Response deleteGroup()
  {
    try {
      accessControlManager.deleteGroup(group.getId());
      return Response.ok().build();
    }
    catch (Exception e)
    {
      return error("Error while deleting group: " + e.getMessage(), Response.status(500));
    }
   
  }	
	
    /**
     * Name and description are copied from the request as they are, including null values.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateGroup(UserGroup userGroup, @Context UriInfo uriInfo)
    {
        try
        {
            group.setName(userGroup.getName());
            group.setDescription(userGroup.getDescription());

            List<String> permissionIds = userGroup.getPermissions();
            List<String> invalidPermissionIds = new ArrayList<String>();
            List<String> grants = new ArrayList<String>();
            // This local list shadows the permissions field, so the baseline for revocation below
            // is read through this.permissions.
            List<Permission> permissions = new ArrayList<Permission>();
            // A request whose permission list is null makes this loop throw a
            // NullPointerException, which the final catch turns into a 500.
            for(String pId:permissionIds)
            {
                Permission permission = null;
                try
                {
                    permission = accessControlManager.getPermission(pId);
                } catch (NotFoundException e)
                {
                    // A NotFoundException and a null return are treated the same way: the id
                    // counts as invalid.
                    permission = null;
                }
                if(null==permission)
                {
                    invalidPermissionIds.add(pId);
                }
                else
                {
                    grants.add(pId);
                    permissions.add(permission);
                }
            }

            // All invalid ids are collected before rejecting, so nothing is saved when any id is
            // bad. For example, [a, x, y] with x and y unknown gives a 400 that lists [x, y].
            if(!invalidPermissionIds.isEmpty())
            {
                return error(String.format("The following permssions are not valid: \"%s\"", invalidPermissionIds.toString()), Response.status(400));
            }

            //revoke previously granted permissions that are no longer requested
            List<String> revoke = new ArrayList<String>();
            // If the old grants are {a, b} and the request asks for [b, c], then grants becomes
            // [b, c] and revoke becomes [a]; b is granted again even though it is already held.
            for(Permission perm:this.permissions)
            {
                String pId = perm.getId();
                if(!permissionIds.contains(pId))
                {
                    revoke.add(pId);
                }
            }

            /* grant "grants" and revoke permissions contained in "revoke" on the group */
            accessControlManager.save(group);
            // Runs after save, and revoke runs last.
            accessControlManager.grant(group, grants);
            accessControlManager.revoke(group, revoke);


            // The body is built from the validated request permissions and is not re-read from the
            // manager.
            return Response.ok().entity(toDto(group,permissions, uriInfo)).build();
        }
        catch (AccessException e)
        {
            // This catch must come before the generic Exception catch, otherwise it would be
            // unreachable.
            return error("You do not have permissions to access that server.", Response.status(401));
        }
        catch (Exception e)
        {
            log.error("Error while updating server.", e);
            return error("Error while updating server: " + e.getMessage(), Response.status(500));
        }
    }

    public AccessControlManager getAccessControlManager()
    {
        return accessControlManager;
    }
}
