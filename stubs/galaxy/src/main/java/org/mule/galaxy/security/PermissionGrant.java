/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.security;

/** A permission and how a group holds it: granted, revoked, or inherited. */
public class PermissionGrant {

    public enum Grant { GRANTED, REVOKED, INHERITED }

    private Permission permission;
    private Grant grant;

    public PermissionGrant() {
    }

    public PermissionGrant(Permission permission, Grant grant) {
        this.permission = permission;
        this.grant = grant;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public Grant getGrant() {
        return grant;
    }

    public void setGrant(Grant grant) {
        this.grant = grant;
    }
}
