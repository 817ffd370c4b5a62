/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.PermissionGrant;
import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermission;
import org.mule.galaxy.web.rpc.WPermissionGrant;

/**
 * The conversions of the host's security objects into the web client's RPC types.
 */
public class SecurityServiceImpl {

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
