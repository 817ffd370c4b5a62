/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.security;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;

/**
 * Permissions granted to groups, globally or on one object (a server group, a cluster...). An object is known
 * by its id: a String is an id, any other object is asked for getId().
 */
public interface AccessControlManager {

    /** Throws AccessException unless the current user holds the permission (or the thread runs privileged). */
    void assertAccess(String permission) throws AccessException;

    /** As assertAccess(permission), where a grant or revocation on the object overrides the global one. */
    void assertAccess(String permission, Object item) throws AccessException;

    List<Permission> getPermissions();

    Permission getPermission(String id) throws NotFoundException;

    /** The permissions the user holds on the object. */
    Set<Permission> getPermissions(User user, Object item);

    void save(Permission permission) throws DuplicateItemException;

    List<Group> getGroups();

    Group getGroup(String id) throws NotFoundException;

    Group getGroupByName(String name) throws NotFoundException;

    void save(Group group) throws DuplicateItemException, NotFoundException;

    void deleteGroup(String id) throws NotFoundException;

    Set<Permission> getGrantedPermissions(Group group);

    Set<PermissionGrant> getPermissionGrants(Group group);

    Set<PermissionGrant> getPermissionGrants(Group group, Object item);

    void grant(Group group, String permission) throws NotFoundException;

    void grant(Group group, Collection<String> permissions);

    void grant(Group group, Collection<String> permissions, Object item);

    void revoke(Group group, Collection<String> permissions);

    void revoke(Group group, Collection<String> permissions, Object item);

    /** Drops the group's grants and revocations on the object. */
    void clear(Group group, Object item);
}
