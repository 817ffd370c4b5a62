/*
 * Serves the "usergroups" REST root: it lists every group with its granted permissions, creates
 * groups, lists the available permission ids, and hands {groupName} paths to UserGroupResource.
 * Groups are addressed by name in URLs, and all data comes from AccessControlManager. Both
 * creation and update check the requested permission ids, rejecting with 400 before anything is
 * saved. The collaborators are injected through setters before use.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.agent.v3.service.WrapperManagerService;
import com.garletia.mmc.rest.dto.Permissions;
import com.garletia.mmc.rest.dto.UserGroup;
import com.garletia.mmc.rest.dto.UserGroupRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;

@Path("usergroups")
public class UserGroupsResource extends AbstractResource
{
    /**
     * Stored through its setter but not read by this class.
     */
    private WrapperManagerService wrapperManagerService;
    private AccessControlManager accessControlManager;

    /**
     * With redirectToResult=true it answers 307 to usergroups/{group} without checking that the
     * group exists; a missing group surfaces as a 404 from the locator. Otherwise it returns every
     * group from getGroups in a single result.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUserGroups(@QueryParam("group") String groupName,
                                  @QueryParam("start") @DefaultValue("0") int start,
                                  @QueryParam("count") @DefaultValue("100") int count,
                                  @QueryParam("redirectToResult") @DefaultValue("false") boolean redirectToResult,
                                  @Context UriInfo uriInfo)
    {
        try
        {
            if (redirectToResult)
            {
                URI groupUri = uriInfo.getBaseUriBuilder().path("usergroups").path(groupName).build();
                return Response.temporaryRedirect(groupUri).build();
            }
            List<Group> results = accessControlManager.getGroups();

            return Response.ok(toDtos(results, uriInfo)).build();
        }
        catch (AccessException e)
        {
            return Response.status(401).build();
        }
    }

    /**
     * Makes one getGrantedPermissions call per group and copies the set into a list because toDto
     * takes a List. The total is groups.size(), so 3 groups report total 3.
     */
    private Results<UserGroup> toDtos(List<Group> groups, UriInfo uriInfo)
    {
        java.util.List<UserGroup> dtos = new ArrayList<UserGroup>();
        for (Group group : groups)
        {
            Set<Permission> perms = accessControlManager.getGrantedPermissions(group);
            List<Permission> permissions = new ArrayList<Permission>();
            for(Permission permission:perms)
            {
                permissions.add(permission);
            }

            dtos.add(UserGroupResource.toDto(group, permissions, uriInfo));
        }
        return new Results<UserGroup>(dtos, groups.size());
    }

    /**
     * Uses the same validation as UserGroupResource.updateGroup, except that the new group has no
     * previous grants and so nothing is revoked.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response newUserGroup(UserGroupRequest req, @Context UriInfo uriInfo)
    {
        try
        {
            if(req.getName() == null)
            {
                return error("A group name must be supplied.", Response.status(400));
            }
            //get all the requested permissions and check their availability
            List<String> permissionIds = req.getPermissions();
            List<String> invalidPermissionIds = new ArrayList<String>();
            List<String> grants = new ArrayList<String>();
            List<Permission> permissions = new ArrayList<Permission>();
            for(String pId:permissionIds)
            {
                Permission permission = null;
                try
                {
                    permission = accessControlManager.getPermission(pId);
                } catch (NotFoundException e)
                {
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

            if(!invalidPermissionIds.isEmpty())
            {
                return error(String.format("The following permssions are not valid: \"%s\"", invalidPermissionIds.toString()), Response.status(400));
            }

            // The group is built only after validation, so a request with invalid ids creates
            // nothing.
            Group group = new Group();
            group.setName(req.getName());
            group.setDescription(req.getDescription());

            /* grant "grants" on the group */
            accessControlManager.save(group);
            accessControlManager.grant(group, grants);

            // The Location is the request URI plus the name, so POST /usergroups with name "ops"
            // gives /usergroups/ops, which matches the {groupName} locator.
            return Response.created(uriInfo.getRequestUriBuilder().path(group.getName()).build())
                           .entity(UserGroupResource.toDto(group, permissions, uriInfo)).build();
        }
        catch (Exception e)
        {
            throw new WebApplicationException(error(e.getMessage(),Response.status(500)));
        }
    }

    /**
     * Looks up the group by name and passes a list copy of its current grants; UserGroupResource
     * uses that list as the baseline for revocation on PUT. The specific catches come before the
     * generic Exception catch, which maps anything else to 500.
     */
    @Path("{groupName}")
    public UserGroupResource getGroup(@PathParam("groupName") String groupName)
    {
        try
        {
            Group grp = accessControlManager.getGroupByName(groupName);

            Set<Permission> perms = accessControlManager.getGrantedPermissions(grp);
            List<Permission> permissions = new ArrayList<Permission>();
            for(Permission permission:perms)
            {
                permissions.add(permission);
            }

            return new UserGroupResource(grp, permissions, this, accessControlManager);
        }
        catch (AccessException e)
        {
            throw new WebApplicationException(Response.status(401).entity("You do not have permissions to access that group.").build());
        }
        catch (NotFoundException e)
        {
            throw new WebApplicationException(Response.status(404).entity(String.format("The user group named \"%s\" does not exist", groupName)).build());
        }
        catch (Exception e)
        {
            throw new WebApplicationException(Response.status(500).entity(e.getMessage()).build());
        }
    }

    /**
     * Returns all permission ids. They go into a HashSet, so duplicates collapse and order is not
     * kept. Under JAX-RS matching, the literal "permissions" path is preferred over the
     * {groupName} template.
     */
    @GET
    @Path("permissions")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPermissions()
    {
        try
        {
            List<Permission> permissions = accessControlManager.getPermissions();
            Set<String> pIds = new HashSet<String>();
            for(Permission permission:permissions)
            {

                String id = permission.getId();

                pIds.add(id);
            }
            Permissions result = new Permissions();
            result.setPermissions(pIds);
            return Response.ok(result).build();
        }
        catch (AccessException e)
        {
            throw new WebApplicationException(Response.status(401).entity("You do not have permissions to access that group.").build());
        }
        catch (Exception e)
        {
            throw new WebApplicationException(Response.status(500).entity(e.getMessage()).build());
        }
    }

    public void setWrapperManagerService(WrapperManagerService wrapperManagerService)
    {
        this.wrapperManagerService = wrapperManagerService;
    }

    public AccessControlManager getAccessControlManager()
    {
        return accessControlManager;
    }

    /**
     * Every method here calls this manager, so it must be set before requests arrive.
     */
    public void setAccessControlManager(AccessControlManager accessControlManager)
    {
        this.accessControlManager = accessControlManager;
    }
}
