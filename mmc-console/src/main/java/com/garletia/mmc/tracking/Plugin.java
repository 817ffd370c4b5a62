/*
 * Installs the tracking permissions: view, modify and delete are each saved as object permissions
 * and granted to the group named "Administrators". The access control manager must be injected
 * through the setter before doInstall runs, since every step uses it. The plugin reports version 1
 * and declares upgrades supported.
 */
package com.garletia.mmc.tracking;

import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;

/**
 * Secures the tracking plugin
 */
public class Plugin extends AbstractPlugin {
    private AccessControlManager accessControlManager;
    
    @Override
    protected void doInstall() throws Exception {
        Group admins = accessControlManager.getGroupByName("Administrators");
        addPermission("TRACKING_VIEW", "Tracking - View", true, admins);
        addPermission("TRACKING_MODIFY", "Tracking - Modify", true, admins);
        addPermission("TRACKING_DELETE", "Tracking - Delete", true, admins);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public boolean isUpgradeSupported() {
        return true;
    }

    /**
     * Each permission is saved first and then granted to the group by the same id.
     */
    private void addPermission(String id, String name, boolean objectPermission, Group admins) throws GalaxyException {
        accessControlManager.save(new Permission(id, name, objectPermission));
        accessControlManager.grant(admins, id);
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
