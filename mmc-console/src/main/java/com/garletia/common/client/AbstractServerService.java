/*
 * Base RPC service for a server console. Memory and JMX calls record the target server id in
 * RemoteContext, call an agent service, and copy the results into web DTOs. Permission calls read
 * and write a group's grants through AccessControlManager, both globally and per server group, and
 * drop four management permissions from every grant listing. The memory, JMX and access-control
 * collaborators are injected through setters and are dereferenced without null checks, so they
 * must be set before any call. Failures are turned into RPCException or ItemNotFoundException.
 */
package com.garletia.common.client;

import com.garletia.common.agent.jmx.JmxService;
import com.garletia.common.agent.memory.MemoryService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.util.Exceptions;
import com.garletia.mmc.client.ServerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.ee.common.dto.GroupConsolePermissions;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerGroupsAndPermissions;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;
import org.mule.galaxy.web.server.SecurityServiceImpl;

public abstract class AbstractServerService implements ServerService {

    /**
     * Used for the SERVER_MODIFY checks and for all group, grant and permission reads and writes;
     * protected so subclasses share it.
     */
    protected AccessControlManager accessControlManager;
    /**
     * Permission ids removed by getGrantDtos from grant listings; filled once in the constructor
     * and not changed afterwards.
     */
    private List<String> hiddenPermissions = new ArrayList<String>();
    private JmxService jmxService;
    private MemoryService memoryService;

    public AbstractServerService() {
        hiddenPermissions.add("MANAGE_INDEXES");
        hiddenPermissions.add("MANAGE_LIFECYCLES");
        hiddenPermissions.add("MANAGE_POLICIES");
        hiddenPermissions.add("MANAGE_PROPERTIES");
    }

    /**
     * About memory
     */
    @Override
    public List<MemoryPool> getMemoryPools(String serverId) throws RPCException {
        // The server id is set before the agent call, as in every remote method here; it sits
        // outside the try, so it runs even if the call fails.
        RemoteContext.setServerId(serverId);
        try {
            ArrayList<MemoryPool> dtos = new ArrayList<MemoryPool>();
            List<com.garletia.common.agent.memory.MemoryPool> pools = memoryService.getMemoryPools();

            // Copies each agent pool field by field into the web MemoryPool DTO of the same simple
            // name; an empty pool list gives an empty result.
            for (com.garletia.common.agent.memory.MemoryPool pool : pools) {
                MemoryPool dto = new MemoryPool();
                dto.setCommitted(pool.getCommitted());
                dto.setInit(pool.getInit());
                dto.setMax(pool.getMax());
                dto.setName(pool.getName());
                dto.setType(pool.getType());
                dto.setUsed(pool.getUsed());

                dtos.add(dto);
            }

            return dtos;
        } catch (Exception e) {
            // Goes through the overridable translateException hook, unlike the advise methods,
            // which wrap the exception directly.
            throw translateException(e);
        }
    }

    @Override
    public void adviseGarbageCollection(String serverId) throws RPCException {
        // The access check sits outside the try, so whatever it throws is not wrapped by the catch
        // below; getMemoryPools has no such check.
        accessControlManager.assertAccess("SERVER_MODIFY");
        try {
            RemoteContext.setServerId(serverId);
            memoryService.adviseGarbageCollection();
        } catch (Exception e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    @Override
    public void adviseFinalization(String serverId) throws RPCException {
        accessControlManager.assertAccess("SERVER_MODIFY");
        try {
            RemoteContext.setServerId(serverId);
            memoryService.adviseFinalization();
        } catch (Exception e) {
            throw new RPCException(e.getMessage(), e);
        }
    }

    @Override
    public ServerGroupsAndPermissions getServerGroupsAndPermissions() throws RPCException {
        ServerGroupsAndPermissions perms = new ServerGroupsAndPermissions();
        perms.setServerGroups(getServerGroups(false));
        perms.setPermissions(getPermissions());
        return perms;
    }

    /**
     * Maps every permission to an id/name WPermission; hidden permissions are not filtered here,
     * only from grant listings.
     */
    public List<WPermission> getPermissions() {
        List<Permission> permissions = accessControlManager.getPermissions();
        ArrayList<WPermission> wperms = new ArrayList<WPermission>();
        for (Permission p : permissions) {
            wperms.add(new WPermission(p.getId(), p.getName()));
        }
        return wperms;
    }

    @Override
    public GroupConsolePermissions getPermissions(String groupId) throws RPCException, ItemNotFoundException {
        try {
            // A NotFoundException from the group or grant lookup becomes ItemNotFoundException
            // below.
            Group group = accessControlManager.getGroup(groupId);
            Set<PermissionGrant> grants = accessControlManager.getPermissionGrants(group);

            GroupConsolePermissions permissions = new GroupConsolePermissions();

            permissions.setGroup(SecurityServiceImpl.toWeb(group));
            permissions.setGrants(getGrantDtos(grants));

            // Gets one entry for each server group returned by getServerGroups(false), keyed by
            // that ServerGroup, holding this group's filtered grants for it.
            HashMap<ServerGroup, Collection<WPermissionGrant>> groupGrants = new HashMap<ServerGroup, Collection<WPermissionGrant>>();

            for (ServerGroup g : getServerGroups(false)) {
                groupGrants.put(g, getGrantDtos(accessControlManager.getPermissionGrants(group, g)));
            }

            permissions.setServerGroupGrants(groupGrants);
            return permissions;

        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
    }

    /**
     * Removes hidden grants from the set it is given, not from a copy, and then converts what
     * remains; for example, a grant whose permission id is MANAGE_POLICIES is dropped.
     */
    private Collection<WPermissionGrant> getGrantDtos(Set<PermissionGrant> grants) {

        // Drop grants for hidden permissions from the set
        Iterator itr = grants.iterator();
        while (itr.hasNext()) {
            PermissionGrant grant = (PermissionGrant) itr.next();
            if (hiddenPermissions.contains(grant.getPermission().getId())) {
                itr.remove();
            }
        }

        return SecurityServiceImpl.toWeb(grants);
    }

    @Override
    public void savePermissions(GroupConsolePermissions permissions) throws RPCException, ItemNotFoundException {
        try {
            Group group;
            // A null id means a new group; otherwise the existing group is loaded, and a missing
            // one ends as ItemNotFoundException.
            if (permissions.getGroup().getId() != null) {
                group = accessControlManager.getGroup(permissions.getGroup().getId());
            } else {
                group = new Group();
            }

            group.setName(permissions.getGroup().getName());
            group.setDescription(permissions.getGroup().getDescription());
            // The group is saved before any grant call, so a new group is stored before its global
            // and per-server-group grants are applied.
            accessControlManager.save(group);

            grant(group, permissions.getGrants());

            // Each server group's grants are replaced with the clear, revoke and grant sequence in
            // the three-argument grant.
            for (Map.Entry<ServerGroup, Collection<WPermissionGrant>> e : permissions.getServerGroupGrants().entrySet()) {
                grant(group, e.getKey(), e.getValue());
            }
        } catch (NotFoundException nfe) {
            throw new ItemNotFoundException();
        } catch (AccessException e) {
            throw new RPCException("You are not authorized to perform that action.", e);
        } catch (DuplicateItemException e) {
            throw new RPCException("Item already exists.");
        }
    }

    /**
     * Per server group, a grant value of 1 grants and -1 revokes; any other value, such as 0, is
     * in neither list, and because existing grants are cleared first, that permission is left with
     * no entry for this server group.
     */
    private void grant(Group group, ServerGroup serverGroup, Collection<WPermissionGrant> permGrants)
            throws AccessException {
        List<String> grants = new ArrayList<String>();
        List<String> revocations = new ArrayList<String>();

        Iterator pgItr = permGrants.iterator();
        while (pgItr.hasNext()) {
            WPermissionGrant permGrant = (WPermissionGrant) pgItr.next();
            String p = permGrant.getPermission().getName();
            if (permGrant.getGrant() == 1) {
                grants.add(p);
            } else if (permGrant.getGrant() == -1) {
                revocations.add(p);
            }
        }

        // Clears first, then revokes, then grants, so the stored grants for this server group
        // match the submitted lists and do not depend on earlier state.
        accessControlManager.clear(group, serverGroup);
        accessControlManager.revoke(group, revocations, serverGroup);
        accessControlManager.grant(group, grants, serverGroup);
    }

    /**
     * For global grants, a value of 1 grants and every other value, including 0, revokes; nothing
     * is cleared, and grants are applied before revocations.
     */
    private void grant(Group group, Collection<WPermissionGrant> permGrants) throws AccessException {
        List<String> grants = new ArrayList<String>();
        List<String> revocations = new ArrayList<String>();

        Iterator pgItr = permGrants.iterator();
        while (pgItr.hasNext()) {
            WPermissionGrant permGrant = (WPermissionGrant) pgItr.next();
            WPermission p = permGrant.getPermission();
            if (permGrant.getGrant() == 1) {
                grants.add(p.getName());
            } else {
                revocations.add(p.getName());
            }
        }

        accessControlManager.grant(group, grants);
        accessControlManager.revoke(group, revocations);
    }


    /**
     * JMX
     */
    @Override
    public List<String> getJmxDomains(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            return jmxService.getDomains();
        } catch (Exception e) {
            throw new RPCException("Could not retrieve JMX domains.", e);
        }
    }

    @Override
    public Set<String> getMBeansForDomain(String serverId, String domain) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            return toDto(jmxService.getMBeansForDomain(domain));
        } catch (Exception e) {
            throw new RPCException("Could not retrieve JMX domains.", e);
        }
    }

    /**
     * Converts each ObjectName to its string form; the HashSet collapses any names whose strings
     * are equal.
     */
    private Set<String> toDto (Set<ObjectName> objectNames) {
        HashSet<String> names = new HashSet<String>();
        for (ObjectName n : objectNames) {
            names.add(n.toString());
        }
        return names;
    }

    @Override
    public Map<String,String> getJmxAttributes(String serverId, String objectName) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            // Returns the agent's attribute map unchanged, after the server id is set.
            return jmxService.getAttributes(objectName);
        } catch (Exception e) {
            throw new RPCException("Could not retrieve JMX attributes.", e);
        }
    }

    /**
     * Delegates to Exceptions.translate; subclasses may override it to map exceptions differently.
     */
    protected RPCException translateException(Exception exception) {
        return Exceptions.translate(exception);
    }

    /**
     * The setters below inject the collaborators; the fields stay null until they are called.
     */
    public void setMemoryService(MemoryService memoryService) {
        this.memoryService = memoryService;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    public void setJmxService(JmxService jmxService) {
        this.jmxService = jmxService;
    }

}
