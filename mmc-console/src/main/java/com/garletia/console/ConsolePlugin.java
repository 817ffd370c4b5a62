/*
 * Galaxy plugin that registers the console's permissions at install time and grants each one to
 * the Administrators group. Permissions for servers, files and threads are object permissions;
 * server-group and alert permissions are not. Install ends by running the version-1 data update.
 * getVersion reports 1, and doUpgrade runs the same update when coming from an earlier version,
 * after the base class's own upgrade. accessControlManager must be injected before install or
 * upgrade.
 */
package com.garletia.console;

import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;

public class ConsolePlugin extends AbstractPlugin {

    private AccessControlManager accessControlManager;
    
    protected void doInstall() throws Exception {
        // Looked up by the fixed name Administrators; every permission saved below is granted to
        // this group.
        Group admins = this.accessControlManager.getGroupByName("Administrators");
        
        // Each call saves and then grants; a GalaxyException from any call stops doInstall,
        // leaving the later permissions unregistered.
        addPermission(this.accessControlManager, admins, "SERVER_VIEW", "Servers - View", true);
        addPermission(this.accessControlManager, admins, "SERVER_MODIFY", "Servers - Modify", true);
        addPermission(this.accessControlManager, admins, "SERVER_REGISTER", "Servers - Register", true);
        addPermission(this.accessControlManager, admins, "SERVER_UNREGISTER", "Servers - Unregister", true);
        addPermission(this.accessControlManager, admins, "SERVER_RESTART", "Servers - Restart", true);
        addPermission(this.accessControlManager, admins, "SERVER_FILES_MODIFY", "Files - Create", true);
        addPermission(this.accessControlManager, admins, "SERVER_FILES_DELETE", "Files - Delete", true);
        addPermission(this.accessControlManager, admins, "SERVER_FILES_MODIFY", "Files - Modify", true);
        addPermission(this.accessControlManager, admins, "SERVER_FILES_VIEW", "Files - View", true);
        addPermission(this.accessControlManager, admins, "SERVER_THREADS_KILL", "Threads - Kill", true);
        addPermission(this.accessControlManager, admins, "SERVER_THREADS_VIEW", "Threads - View", true);
        
        // Not object permissions        
        addPermission(this.accessControlManager, admins, "MANAGE_SERVER_GROUPS", "Manage Server Groups", false);
        
        // Alerts functionality
        addPermission(this.accessControlManager, admins, "VIEW_ALERTS", "View Alerts", false);
        addPermission(this.accessControlManager, admins, "MANAGE_ALERT_DEFINITIONS", "Manage Alert Definitions", false);
        addPermission(this.accessControlManager, admins, "MANAGE_ALERT_DESTINATIONS", "Manage Alert Destinations", false);
        addPermission(this.accessControlManager, admins, "MANAGE_ALERT_NOTIFICATIONS", "Manage Alert Notifications", false);
        
        // Install applies the version-1 update too, so a fresh install reaches the same state as
        // an upgrade to version 1.
        updateFor1();
    }

    @Override
    public boolean isUpgradeSupported() {
        return true;
    }

    @Override
    protected void doUpgrade(int previousVersion) throws Exception {
        // The base class upgrade runs first. A previousVersion below 1, for example 0, then runs
        // updateFor1; version 1 or higher skips it.
        super.doUpgrade(previousVersion);
        
        if (previousVersion < 1) {
            updateFor1();
        }
    }

    /**
     * Deletes /Default Workspace only when it has no child items. A missing workspace is ignored,
     * so calling this again after it is gone does nothing.
     */
    protected final void updateFor1() throws RegistryException, PolicyException {
        // delete default workspace item if is empty.
        try {
            Item defaultWorkspace = this.registry.getItemByPath("/Default Workspace");
            if (defaultWorkspace.getItems().size() == 0) {
                defaultWorkspace.delete();
            }
        } catch (NotFoundException ex) {
            // do nothing;
        }
    }
    
    /**
     * The parameter shadows the field of the same name. The permission is saved first, then
     * granted to the group by its id.
     */
    private void addPermission(AccessControlManager accessControlManager, 
                                      Group admins, 
                                      String id, 
                                      String name, 
                                      boolean objectPermission) throws GalaxyException {
        accessControlManager.save(new Permission(id, name, objectPermission));
        accessControlManager.grant(admins, id);
        
    }
    
    /**
     * Compared with previousVersion in doUpgrade; raising it needs a matching upgrade branch
     * there.
     */
    public int getVersion() {
        return 1;
    }
    
    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
