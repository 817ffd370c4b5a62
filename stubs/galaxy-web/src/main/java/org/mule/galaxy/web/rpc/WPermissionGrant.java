/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A permission and its state for a group: 1 granted, -1 revoked, 0 inherited (neither).
 */
public class WPermissionGrant implements IsSerializable {

    private WPermission permission;
    private int grant;

    public WPermissionGrant() {
    }

    public WPermissionGrant(WPermission permission, int grant) {
        this.permission = permission;
        this.grant = grant;
    }

    public WPermission getPermission() {
        return permission;
    }

    public void setPermission(WPermission permission) {
        this.permission = permission;
    }

    public int getGrant() {
        return grant;
    }

    public void setGrant(int grant) {
        this.grant = grant;
    }
}
