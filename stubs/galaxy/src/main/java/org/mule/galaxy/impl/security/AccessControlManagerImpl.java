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

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.SessionFactory;

/**
 * Groups, permissions and grants, kept in the repository: groups as objects of a reflection DAO below /groups
 * (a node named after each group), permissions below /permissions, and each group's grants below
 * /grants/&lt;group id&gt; (the global ones as its properties, those on an object in a child node named by the
 * object's id). Groups are read anew for each caller (a caller changes its copy, then saves it); permissions
 * and grants are also held in memory, read once at start. The first start makes the host's own item
 * permissions and an "Administrators" group holding them; the plug-ins add theirs on install.
 */
public class AccessControlManagerImpl implements AccessControlManager {

    public static final String ADMINISTRATORS = "Administrators";

    static final String PERMISSIONS = "permissions";
    static final String GRANTS = "grants";

    private final Map<String, Permission> permissions = new LinkedHashMap<String, Permission>();
    private final GroupDao groups;
    /** group id -> (object id, or "" for global) -> permission id -> granted (true) or revoked (false) */
    private final Map<String, Map<String, Map<String, Boolean>>> grants = new HashMap<String, Map<String, Map<String, Boolean>>>();
    private SessionFactory sessionFactory;

    public AccessControlManagerImpl() throws Exception {
        groups = new GroupDao();
    }

    /** Reads the stored permissions and grants; on the first start, makes the host's own and their group. */
    public synchronized void initialize() throws Exception {
        groups.setSessionFactory(sessionFactory);
        groups.initialize();
        JcrUtil.doInTransaction(sessionFactory, session -> {
            load(session);
            return null;
        });
        if (!permissions.isEmpty()) {
            return;
        }
        for (String[] p : new String[][] {{"READ_ITEM", "Items - Read"}, {"MODIFY_ITEM", "Items - Modify"},
                {"DELETE_ITEM", "Items - Delete"}}) {
            save(new Permission(p[0], p[1], true));
        }
        // the host's user management (the web client's administration screens ask for MANAGE_GROUPS)
        for (String[] p : new String[][] {{"MANAGE_USERS", "Users - Manage"}, {"MANAGE_GROUPS", "Groups - Manage"}}) {
            save(new Permission(p[0], p[1], false));
        }
        Group admins = new Group(ADMINISTRATORS);
        admins.setDescription("Administrators of the console.");
        save(admins);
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
    public synchronized void save(final Permission permission) throws DuplicateItemException {
        permissions.put(permission.getId(), permission);
        JcrUtil.doInTransaction(sessionFactory, session -> {
            Node n = JcrUtil.getOrCreate(JcrUtil.getOrCreate(session.getRootNode(), PERMISSIONS),
                    Text.escapeIllegalJcrChars(permission.getId()));
            n.setProperty("name", permission.getName());
            n.setProperty("objectPermission", permission.isObjectPermission());
            session.save();
            return null;
        });
    }

    public synchronized List<Group> getGroups() {
        return groups.listAll();
    }

    public synchronized Group getGroup(String id) throws NotFoundException {
        return groups.get(id);
    }

    public synchronized Group getGroupByName(String name) throws NotFoundException {
        List<Group> found = groups.find("name", name);
        if (found.isEmpty()) {
            throw new NotFoundException(name);
        }
        return found.get(0);
    }

    public synchronized void save(Group group) throws DuplicateItemException, NotFoundException {
        groups.save(group);
    }

    public synchronized void deleteGroup(String id) throws NotFoundException {
        groups.get(id);
        groups.delete(id);
        grants.remove(id);
        storeGrants(id);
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
            storeGrants(group.getId());
        }
    }

    private void set(Group group, String itemId, String permission, boolean granted) {
        if (group == null || group.getId() == null) {
            throw new IllegalArgumentException("Unsaved group " + group);
        }
        grants.computeIfAbsent(group.getId(), k -> new HashMap<String, Map<String, Boolean>>())
              .computeIfAbsent(itemId == null ? "" : itemId, k -> new HashMap<String, Boolean>())
              .put(permission, granted);
        storeGrants(group.getId());
    }

    /** Writes the group's grants as they stand in memory (none: removes them). */
    private void storeGrants(final String groupId) {
        final Map<String, Map<String, Boolean>> byItem = grants.get(groupId);
        JcrUtil.doInTransaction(sessionFactory, session -> {
            Node root = JcrUtil.getOrCreate(session.getRootNode(), GRANTS);
            if (root.hasNode(groupId)) {
                root.getNode(groupId).remove();
            }
            if (byItem != null) {
                Node n = root.addNode(groupId, "nt:unstructured");
                for (Map.Entry<String, Map<String, Boolean>> e : byItem.entrySet()) {
                    Node on = e.getKey().isEmpty() ? n : n.addNode(Text.escapeIllegalJcrChars(e.getKey()), "nt:unstructured");
                    for (Map.Entry<String, Boolean> g : e.getValue().entrySet()) {
                        on.setProperty(Text.escapeIllegalJcrChars(g.getKey()), g.getValue());
                    }
                }
            }
            session.save();
            return null;
        });
    }

    private void load(Session session) throws RepositoryException {
        for (NodeIterator it = JcrUtil.getOrCreate(session.getRootNode(), PERMISSIONS).getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            String id = Text.unescapeIllegalJcrChars(n.getName());
            permissions.put(id, new Permission(id, n.getProperty("name").getString(),
                    n.getProperty("objectPermission").getBoolean()));
        }
        for (NodeIterator it = JcrUtil.getOrCreate(session.getRootNode(), GRANTS).getNodes(); it.hasNext();) {
            Node n = it.nextNode();
            loadGrants(n.getName(), "", n);
            for (NodeIterator items = n.getNodes(); items.hasNext();) {
                Node on = items.nextNode();
                loadGrants(n.getName(), Text.unescapeIllegalJcrChars(on.getName()), on);
            }
        }
    }

    private void loadGrants(String groupId, String itemId, Node n) throws RepositoryException {
        for (PropertyIterator it = n.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            if (!p.getName().startsWith("jcr:")) {
                grants.computeIfAbsent(groupId, k -> new HashMap<String, Map<String, Boolean>>())
                      .computeIfAbsent(itemId, k -> new HashMap<String, Boolean>())
                      .put(Text.unescapeIllegalJcrChars(p.getName()), p.getBoolean());
            }
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** Groups as nodes below /groups, each named after its group: a name is used once. */
    private static class GroupDao extends AbstractReflectionDao<Group> {

        GroupDao() throws Exception {
            super(Group.class, "groups", false);
        }

        @Override
        protected String generateNodeName(Group g) {
            return Text.escapeIllegalJcrChars(g.getName());
        }

        @Override
        protected String getObjectNodeName(Group g) {
            return g.getName();
        }
    }
}
