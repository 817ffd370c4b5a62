/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;

import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.RemoteSecurityService;
import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;

/**
 * The web client's security service (user groups, the signed-in user's properties), and the conversions of the
 * host's security objects into the web client's RPC types.
 */
public class SecurityServiceImpl implements RemoteSecurityService {

    private AccessControlManager accessControlManager;
    private UserManager userManager;

    public Collection<WGroup> getGroups() throws RPCException {
        List<WGroup> groups = new ArrayList<WGroup>();
        for (Group group : accessControlManager.getGroups()) {
            groups.add(toWeb(group));
        }
        return groups;
    }

    public void deleteGroups(List<String> groupIds) throws RPCException {
        try {
            accessControlManager.assertAccess("MANAGE_GROUPS");
            for (String id : groupIds) {
                accessControlManager.deleteGroup(id);
            }
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException("No such group: " + e.getMessage());
        }
    }

    /** Keeps a property (such as whether the dashboard's quick start shows) with the signed-in user. */
    public void setUserProperty(String name, String value) throws RPCException {
        User user = SecurityUtils.getCurrentUser();
        if (user == null) {
            throw new RPCException("Nobody is signed in.");
        }
        user.getProperties().put(name, value);
        try {
            userManager.save(user);
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        }
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public static WGroup toWeb(Group group) {
        return new WGroup(group.getId(), group.getName(), group.getDescription());
    }

    /** A grant becomes 1, a revocation -1, an inherited permission 0. */
    public static Collection<WPermissionGrant> toWeb(Set<PermissionGrant> grants) {
        Collection<WPermissionGrant> result = new ArrayList<WPermissionGrant>();
        for (PermissionGrant g : grants) {
            WPermission p = new WPermission(g.getPermission().getId(), g.getPermission().getName());
            int grant = 0;
            if (g.getGrant() == PermissionGrant.Grant.GRANTED) {
                grant = 1;
            } else if (g.getGrant() == PermissionGrant.Grant.REVOKED) {
                grant = -1;
            }
            result.add(new WPermissionGrant(p, grant));
        }
        return result;
    }
}
