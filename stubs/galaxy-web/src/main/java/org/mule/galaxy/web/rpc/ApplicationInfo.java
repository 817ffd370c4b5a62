/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the web client learns on start: the signed-in user and the permissions granted to the user.
 */
public class ApplicationInfo implements IsSerializable {

    private WUser user;
    private ArrayList<String> permissions = new ArrayList<String>();
    private boolean userManagementSupported = true;

    public WUser getUser() {
        return user;
    }

    public void setUser(WUser user) {
        this.user = user;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Collection<String> permissions) {
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public boolean isUserManagementSupported() {
        return userManagementSupported;
    }

    public void setUserManagementSupported(boolean userManagementSupported) {
        this.userManagementSupported = userManagementSupported;
    }
}
