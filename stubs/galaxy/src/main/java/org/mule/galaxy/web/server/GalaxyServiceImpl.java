/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ApplicationInfo;
import org.mule.galaxy.web.rpc.RemoteGalaxyService;
import org.mule.galaxy.web.rpc.WUser;

/**
 * Answers the web client's start-up question: who is signed in and which (global) permissions the user holds.
 */
public class GalaxyServiceImpl implements RemoteGalaxyService {

    protected AccessControlManager accessControlManager;

    public ApplicationInfo getApplicationInfo() throws RPCException {
        ApplicationInfo info = new ApplicationInfo();
        setBasicApplicationInfo(info);
        return info;
    }

    /** Fills in the current user and the ids of the permissions the user holds outside any object. */
    protected void setBasicApplicationInfo(ApplicationInfo info) {
        User user = SecurityUtils.getCurrentUser();
        info.setUser(toWeb(user));
        List<String> permissions = new ArrayList<String>();
        if (user != null) {
            for (Permission p : accessControlManager.getPermissions(user, null)) {
                permissions.add(p.getId());
            }
        }
        info.setPermissions(permissions);
    }

    private static WUser toWeb(User user) {
        if (user == null) {
            return null;
        }
        WUser w = new WUser();
        w.setId(user.getId());
        w.setUsername(user.getUsername());
        w.setName(user.getName());
        w.setEmail(user.getEmail());
        Map<String, String> props = new HashMap<String, String>();
        if (user.getProperties() != null) {
            for (Map.Entry<String, Object> e : user.getProperties().entrySet()) {
                props.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        w.setProperties(props);
        return w;
    }

    public AccessControlManager getAccessControlManager() {
        return accessControlManager;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
