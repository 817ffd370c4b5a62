/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.security;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;

/**
 * Groups, permissions and grants kept in memory. Starts with the host's own item permissions and an
 * "Administrators" group holding them; the plug-ins add theirs on install.
 */
public class AccessControlManagerImpl implements AccessControlManager {

    public static final String ADMINISTRATORS = "Administrators";

    private final Map<String, Permission> permissions = new LinkedHashMap<String, Permission>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    /** group id -> (object id, or "" for global) -> permission id -> granted (true) or revoked (false) */
    private final Map<String, Map<String, Map<String, Boolean>>> grants = new HashMap<String, Map<String, Map<String, Boolean>>>();

    public AccessControlManagerImpl() {
        for (String[] p : new String[][] {{"READ_ITEM", "Items - Read"}, {"MODIFY_ITEM", "Items - Modify"},
                {"DELETE_ITEM", "Items - Delete"}}) {
            permissions.put(p[0], new Permission(p[0], p[1], true));
        }
        // the host's user management (the web client's administration screens ask for MANAGE_GROUPS)
        for (String[] p : new String[][] {{"MANAGE_USERS", "Users - Manage"}, {"MANAGE_GROUPS", "Groups - Manage"}}) {
            permissions.put(p[0], new Permission(p[0], p[1], false));
        }
        Group admins = new Group(ADMINISTRATORS);
        admins.setDescription("Administrators of the console.");
        admins.setId(UUID.randomUUID().toString());
        groups.put(admins.getId(), admins);
        grant(admins, new ArrayList<String>(permissions.keySet()));
    }

    public synchronized void assertAccess(String permission) throws AccessException {
        assertAccess(permission, null);
    }

    public synchronized void assertAccess(String permission, Object item) throws AccessException {
        if (SecurityUtils.isPrivileged()) {
            return;
        }
        User user = SecurityUtils.getCurrentUser();
        if (user == null || !holds(user, permission, idOf(item))) {
            throw new AccessException("Access denied: " + permission);
        }
    }

    private boolean holds(User user, String permission, String itemId) {
        if (SecurityUtils.SYSTEM_USER.equals(user)) {
            return true;
        }
        boolean granted = false;
        for (Group g : user.getGroups()) {
            Map<String, Map<String, Boolean>> byItem = grants.get(g.getId());
            if (byItem == null) {
                continue;
            }
            Boolean onItem = itemId == null ? null : get(byItem, itemId, permission);
            Boolean global = get(byItem, "", permission);
            if (onItem != null ? onItem.booleanValue() : Boolean.TRUE.equals(global)) {
                granted = true;
            }
        }
        return granted;
    }

    private static Boolean get(Map<String, Map<String, Boolean>> byItem, String itemId, String permission) {
        Map<String, Boolean> m = byItem.get(itemId);
        return m == null ? null : m.get(permission);
    }

    /** The id of an object: a String is its own id, else getId() when the object has one. */
    static String idOf(Object item) {
        if (item == null || item instanceof String) {
            return (String) item;
        }
        try {
            Method getId = item.getClass().getMethod("getId");
            Object id = getId.invoke(item);
            return id == null ? null : id.toString();
        } catch (Exception e) {
            return item.toString();
        }
    }

    public synchronized List<Permission> getPermissions() {
        return new ArrayList<Permission>(permissions.values());
    }

    public synchronized Permission getPermission(String id) throws NotFoundException {
        Permission p = permissions.get(id);
        if (p == null) {
            throw new NotFoundException(id);
        }
        return p;
    }

    public synchronized Set<Permission> getPermissions(User user, Object item) {
        Set<Permission> result = new HashSet<Permission>();
        if (user == null) {
            return result;
        }
        String itemId = idOf(item);
        for (Permission p : permissions.values()) {
            if (holds(user, p.getId(), itemId)) {
                result.add(p);
            }
        }
        return result;
    }

    /** Saves or renames a permission; its id is its key. */
    public synchronized void save(Permission permission) throws DuplicateItemException {
        permissions.put(permission.getId(), permission);
    }

    public synchronized List<Group> getGroups() {
        return new ArrayList<Group>(groups.values());
    }

    public synchronized Group getGroup(String id) throws NotFoundException {
        Group g = id == null ? null : groups.get(id);
        if (g == null) {
            throw new NotFoundException(id);
        }
        return g;
    }

    public synchronized Group getGroupByName(String name) throws NotFoundException {
        for (Group g : groups.values()) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        throw new NotFoundException(name);
    }

    public synchronized void save(Group group) throws DuplicateItemException, NotFoundException {
        for (Group g : groups.values()) {
            if (g.getName().equals(group.getName()) && !g.getId().equals(group.getId())) {
                throw new DuplicateItemException(group.getName());
            }
        }
        if (group.getId() == null) {
            group.setId(UUID.randomUUID().toString());
        } else if (!groups.containsKey(group.getId())) {
            throw new NotFoundException(group.getId());
        }
        groups.put(group.getId(), group);
    }

    public synchronized void deleteGroup(String id) throws NotFoundException {
        if (groups.remove(id) == null) {
            throw new NotFoundException(id);
        }
        grants.remove(id);
    }

    public synchronized Set<Permission> getGrantedPermissions(Group group) {
        Set<Permission> result = new HashSet<Permission>();
        for (PermissionGrant pg : getPermissionGrants(group)) {
            if (pg.getGrant() == PermissionGrant.Grant.GRANTED) {
                result.add(pg.getPermission());
            }
        }
        return result;
    }

    public synchronized Set<PermissionGrant> getPermissionGrants(Group group) {
        return grantsOn(group, "");
    }

    public synchronized Set<PermissionGrant> getPermissionGrants(Group group, Object item) {
        return grantsOn(group, idOf(item));
    }

    /** Every permission (object permissions only, for an object) with how the group holds it there. */
    private Set<PermissionGrant> grantsOn(Group group, String itemId) {
        Map<String, Map<String, Boolean>> byItem = grants.get(group.getId());
        Set<PermissionGrant> result = new HashSet<PermissionGrant>();
        for (Permission p : permissions.values()) {
            if (!"".equals(itemId) && !p.isObjectPermission()) {
                continue;
            }
            Boolean b = byItem == null ? null : get(byItem, itemId, p.getId());
            PermissionGrant.Grant grant = b == null ? ("".equals(itemId) ? PermissionGrant.Grant.REVOKED
                    : PermissionGrant.Grant.INHERITED) : b ? PermissionGrant.Grant.GRANTED : PermissionGrant.Grant.REVOKED;
            result.add(new PermissionGrant(p, grant));
        }
        return result;
    }

    public synchronized void grant(Group group, String permission) throws NotFoundException {
        getPermission(permission);
        set(group, "", permission, true);
    }

    public synchronized void grant(Group group, Collection<String> permissionIds) {
        for (String p : permissionIds) {
            set(group, "", p, true);
        }
    }

    public synchronized void grant(Group group, Collection<String> permissionIds, Object item) {
        for (String p : permissionIds) {
            set(group, idOf(item), p, true);
        }
    }

    public synchronized void revoke(Group group, Collection<String> permissionIds) {
        for (String p : permissionIds) {
            set(group, "", p, false);
        }
    }

    public synchronized void revoke(Group group, Collection<String> permissionIds, Object item) {
        for (String p : permissionIds) {
            set(group, idOf(item), p, false);
        }
    }

    public synchronized void clear(Group group, Object item) {
        Map<String, Map<String, Boolean>> byItem = grants.get(group.getId());
        if (byItem != null) {
            byItem.remove(idOf(item));
        }
    }

    private void set(Group group, String itemId, String permission, boolean granted) {
        if (group == null || group.getId() == null) {
            throw new IllegalArgumentException("Unsaved group " + group);
        }
        grants.computeIfAbsent(group.getId(), k -> new HashMap<String, Map<String, Boolean>>())
              .computeIfAbsent(itemId == null ? "" : itemId, k -> new HashMap<String, Boolean>())
              .put(permission, granted);
    }
}
