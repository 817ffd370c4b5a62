/*
 * Sets up and upgrades the registry's MMC schema: server and deployment types, their property
 * descriptors, the server-group tree, workspaces, permissions and the groups that hold them.
 * doInstall runs createTypes and createWorkspaces, then every version step in order. doUpgrade
 * runs only the steps newer than the stored version. The steps share the injected tree DAO,
 * access-control manager, script manager and scripts path, plus the inherited typeManager and
 * registry. Their order matters: updateFor30 reads the "Server Groups" tree item and
 * "Provisioning" workspace made earlier, and later steps look up the type and groups that
 * updateFor30 creates.
 */
package com.garletia.mmc;

import com.garletia.console.Permissions;
import com.garletia.console.ServerGroup;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.extension.Extension;
import org.mule.galaxy.impl.plugin.AbstractPlugin;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.script.ScriptManager;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.type.PropertyDescriptor;
import org.mule.galaxy.type.Type;

/**
 * Updates the registry with the MMC-specific types, tree branches, permissions, and default permissions
 * on plugin activation.
 */
public class MmcPlugin extends AbstractPlugin {

    /**
     * Registry type names, which must stay stable because later steps look types up by these exact
     * strings; for example, updateFor32 finds DEPLOYMENT_VERSION_TYPE by name.
     */
    public static final String SERVER_TYPE = "Server";
    public static final String DEPLOYMENT_TYPE = "Deployment";
    public static final String DEPLOYMENT_VERSION_TYPE = "Deployment Version";

    /**
     * PACKAGE_LAST_ACTION equals the literal "package.last.action" that updateFor30 uses for the
     * Last Action descriptor, so changing one without the other splits the property.
     */
    public static final String PACKAGE_LATEST_PROPERTY = "package.latest";
    public static final String PACKAGE_LAST_ACTION = "package.last.action";

    /**
     * Keys of the Server type's properties; the location, agent URL, configuration and groups keys
     * are registered as descriptors in createTypes.
     */
    public static final String SERVER_LOCATION_PROPERTY = "server.location";
    public static final String SERVER_PORT_PROPERTY = "server.port";
    public static final String SERVER_AGENT_URL_PROPERTY = "server.agent.url";
    public static final String SERVER_CONFIGURATION_PROPERTY = "server.configuration";
    public static final String SERVER_GROUPS_PROPERTY = "server.groups";
    public static final String SERVER_PROFILE_PROPERTY = "server.profile";
    public static final String SERVER_INSTANCE_ID_PROPERTY = "instanceId";
    public static final String SERVER_CLUSTER_STATUS_PROPERTY = "clusterStatus";

    public static final String MULE_SERVER_ID_PROPERTY = "mule.server.id";
    public static final String MULE_VERSION_PROPERTY = "mule.version";
    public static final String MULE_AGENT_VERSION_PROPERTY = "mule.agent-version";
    public static final String MULE_IP_PROPERTY = "mule.ip";
    public static final String MULE_STARTED_PROPERTY = "mule.started";
    public static final String MULE_STANDALONE_PROPERTY = "mule.standalone";
    public static final String MULE_LICENSE_PROPERTY = "mule.license";
    public static final String MULE_AGENT_INFO_PROPERTY = "mule.agents";

    public static final String SERVER_STATUS_LAST_SEEN_PROPERTY = "server.status.last.seen";
    public static final String SERVER_STATUS_LAST_CHECKED_PROPERTY = "server.status.last.checked";
    public static final String SERVER_STATUS_LAST_PROPERTY = "server.status.last";

    /**
     * Injected through the setters at the end of the class and needed before install or upgrade
     * runs.
     */
    private TreeItemDao treeItemDao;
    private AccessControlManager accessControlManager;
    private ScriptManager scriptManager;
    /**
     * Resource path resolved against this class by uploadScripts, so a leading slash makes it
     * relative to the classpath root.
     */
    private String scripts;

    /**
     * Ordinal schema versions compared with previousVersion in doUpgrade; VERSION_226 is 0, the
     * lowest, so upgrading from it runs all four steps.
     */
    public static final int VERSION_226 = 0;
    public static final int VERSION_30 = 1;
    public static final int VERSION_32 = 2;
    public static final int VERSION_342 = 3;
    public static final int VERSION_350 = 5; 

    @Override
    public int getVersion() {
        // The stored version after install or upgrade; any previous value below 5, including 4,
        // still triggers upgradeFor350.
        return VERSION_350;
    }

    @Override
    protected void doInstall() throws Exception {
        // Types must come first because createTypes builds the "Server Groups" tree that
        // updateFor30 resolves by name.
        createTypes();
        // Creates "Provisioning", which updateFor30 fetches by path before adding the Deployments
        // workspace under it.
        createWorkspaces();
        updateFor30(); // add workspaces and permissions common to 3.0
        // Must follow updateFor30, which creates the Deployment Version type and the Server
        // Administrators group this step looks up.
        updateFor32();
        // Needs the Monitors group made by updateFor30; upgradeFor350 repeats the same grant.
        updateFor342();
        upgradeFor350();
    }

    @Override
    public boolean isUpgradeSupported() {
        return true;
    }

    @Override
    protected void doUpgrade(final int previousVersion) throws Exception {
        // Each check is independent, so every step newer than the old version runs, oldest first;
        // for example, previousVersion 2 fails the first two checks and runs updateFor342 then
        // upgradeFor350.
        if (previousVersion < VERSION_30)
            updateFor30();
        if (previousVersion < VERSION_32)
            updateFor32();
        if (previousVersion < VERSION_342)
            updateFor342();
        if (previousVersion < VERSION_350)
            upgradeFor350();
    }

    private void upgradeFor350() throws GalaxyException, PolicyException, NotFoundException {
        // A GalaxyException or PolicyException here propagates and stops the step before the
        // grants below; the two grant helpers log their own failures instead.
        uploadScripts();
        grantToMonitors();
        addStopAuditFromAdmin();
    }

    /**
     * The Monitors grant is the only change for this version.
     */
    protected final void updateFor342() {
        grantToMonitors();
    }

    private void addStopAuditFromAdmin() {
        try {
            // update permission to be able to stop audit from admin
            accessControlManager.save(new Permission("MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS", "Audit Flows - Admin Functions", false));
            Group admins = accessControlManager.getGroupByName("Administrators");
            // A missing group is reported as null here, so a warning replaces the grant.
            if (admins != null) {
                accessControlManager.grant(admins, "MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS");
                log.info("Configured new Audit Flows - Admin Functions permission, granted to admin group");
            } else {
                log.warn("Administrators group could not be retrieved to grant Audit Flows - Admin Functions permission");
            }
        } catch (GalaxyException e) {
            log.warn("Unable to configureAudit Flows - Admin Functions from Admin stop permission", e);
        }

    }

    private void grantToMonitors() {
        try {
            // A missing Monitors group, whether returned as null or signalled by
            // NotFoundException, skips the FLOW_LIST grant without failing the install.
            Group monitors = accessControlManager.getGroupByName("Monitors");
            if (monitors != null) {
                accessControlManager.grant(monitors, "FLOW_LIST");
                log.info("Granted new permissions to Monitors group");
            }
        } catch (NotFoundException e) {
            log.warn("Monitors group not found. Installation could not grant new permissions");
        }
    }

    protected final void uploadScripts() throws GalaxyException, PolicyException {
        // getFile turns the URL into a path, so scripts are found only when the resource is a
        // directory on the file system.
        URL scriptsUrl = getClass().getResource(scripts);
        if (scriptsUrl != null) {
            File folder = new File(scriptsUrl.getFile());
            File[] listOfFiles = folder.listFiles();
            // listFiles returns null when the path is not a readable directory, and then no script
            // is installed.
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    try {
                        // Each file is installed separately; an IOException is logged and the loop
                        // moves on, while other exceptions abort the remaining files.
                        scriptManager.installScript(listOfFiles[i]);
                    } catch (IOException e) {
                        log.error("Exception while adding script " + listOfFiles[i].getName() + " to database. Exception:" + e.getMessage());
                    }
                }
            }
        }
    }

    protected final void updateFor32() throws GalaxyException, PolicyException {
        //This is the "Deployment Version" type
        Type packageHistoryType = typeManager.getTypeByName(DEPLOYMENT_VERSION_TYPE);
        PropertyDescriptor clustersProp = new PropertyDescriptor("deployment.clusters", "Deployment Clusters");
        clustersProp.setExtension(registry.getExtension("linkExtension"));
        clustersProp.setMultivalued(true);
        clustersProp.setType(packageHistoryType);
        Map<String,String> config = new HashMap<String,String>();
        config.put("Reciprocal Name", "Deployments");
        clustersProp.setConfiguration(config);
        typeManager.savePropertyDescriptor(clustersProp);

        Group admins = accessControlManager.getGroupByName("Administrators");
        // Object-level permissions granted to Administrators; the same two ids are saved again and
        // granted to Server Administrators below.
        addPermission("SERVER_CREATE_CLUSTER", "Clusters - Create", true, admins);
        addPermission("SERVER_DISBAND_CLUSTER", "Clusters - Disband", true, admins);

        Group serverAdmins = accessControlManager.getGroupByName("Server Administrators");
        addPermission("SERVER_CREATE_CLUSTER", "Clusters - Create", true, serverAdmins);
        addPermission("SERVER_DISBAND_CLUSTER", "Clusters - Disband", true, serverAdmins);
    }


    // add workspaces and permissions common to 3.0 and later versions of MMC
    protected final void updateFor30() throws GalaxyException, PolicyException {

        // Each call saves a non-object permission and grants it to Administrators before the new
        // groups below are given subsets of these ids.
        Group admins = accessControlManager.getGroupByName("Administrators");
        addPermission("DEPLOYMENT_READ", "Deployments - View", false, admins);
        addPermission("DEPLOYMENT_CREATE", "Deployments - Create", false, admins);
        addPermission("DEPLOYMENT_MODIFY", "Deployments - Modify", false, admins);
        addPermission("DEPLOYMENT_DELETE", "Deployments - Delete", false, admins);
        addPermission("DEPLOYMENT_DEPLOY", "Deployments - Deploy ", false, admins);
        addPermission("POOL_MODIFY", "Pools - Modify", false, admins);

        addPermission("FLOW_LIST", "Flows - View", false, admins);
        addPermission("FLOW_CONTROL", "Flows - Start, Stop, Clear Statistics", false, admins);
        addPermission("ENDPOINT_CONTROL", "Endpoints - Start, stop", false, admins);
        addPermission("MANAGE_FLOW_AUDIT", "Audit Flows", false, admins);

        addPermission("APPLICATION_VIEW", "Applications - View", false, admins);
        addPermission("APPLICATION_MANAGE", "Applications - Start, Stop, Restart", false, admins);

        // add new groups common to 3.0 and later versions of MMC

        Group deployers = new Group("Deployers");
        accessControlManager.save(deployers);
        accessControlManager.grant(deployers,  Arrays.asList("DEPLOYMENT_READ",
                "DEPLOYMENT_DEPLOY", "VIEW_ALERTS"));

        Group monitors = new Group("Monitors");
        monitors.setDescription("A read only view into Mule ESB Enterprise.");
        accessControlManager.save(monitors);
        accessControlManager.grant(monitors, Arrays.asList("DEPLOYMENT_READ",
                "SERVER_VIEW", "SERVER_FILES_VIEW", "SERVER_THREADS_VIEW",
                "VIEW_ALERTS"));

        Group serverAdmins = new Group("Server Administrators");
        accessControlManager.save(serverAdmins);
        List<String> serverAdminPerms = new ArrayList<String>();
        // Server Administrators receive the union of both permission lists plus three item-level
        // permissions.
        serverAdminPerms.addAll(MMCPermissions.ALL);
        serverAdminPerms.addAll(Permissions.ALL);
        serverAdminPerms.add("DELETE_ITEM");
        serverAdminPerms.add("READ_ITEM");
        serverAdminPerms.add("MODIFY_ITEM");
        accessControlManager.grant(serverAdmins, serverAdminPerms);

        //Deployments workspaces
        Type workspaceType = typeManager.getTypeByName("Workspace");
        try {
            // A duplicate is ignored, so an existing Applications workspace is kept.
            registry.newItem("Applications", workspaceType);
        } catch (DuplicateItemException e) {
            // continue...
        }

        // Fetched by path, so the Provisioning workspace must already exist from createWorkspaces.
        Item provisioning = registry.getItemByPath("Provisioning");

        createWorkspace(provisioning, "Deployments");

        Type packageHistoryType = new Type();
        packageHistoryType.setName(DEPLOYMENT_VERSION_TYPE);
        packageHistoryType.setSystemType(true);
        // Saved before the descriptors, so each descriptor can point at the type; it is saved
        // again once artifacts is attached as its property list.
        typeManager.saveType(packageHistoryType);

        PropertyDescriptor artifacts = new PropertyDescriptor("deployment.artifacts", "Deployment Artifacts");
        artifacts.setType(packageHistoryType);
        artifacts.setExtension(registry.getExtension("linkExtension"));
        artifacts.setMultivalued(true);

        Map<String,String> config = new HashMap<String,String>();
        config.put("Reciprocal Name", "Deployments");
        artifacts.setConfiguration(config);

        typeManager.savePropertyDescriptor(artifacts);

        // Only artifacts goes into the type's property list; Last Action, servers and server
        // groups are tied to the type through setType alone.
        packageHistoryType.setProperties(Arrays.asList(artifacts));
        typeManager.saveType(packageHistoryType);

        PropertyDescriptor lastActionProp = new PropertyDescriptor("package.last.action", "Last Action");
        lastActionProp.setType(packageHistoryType);
        typeManager.savePropertyDescriptor(lastActionProp);

        PropertyDescriptor serversProp = new PropertyDescriptor("deployment.servers", "Deployment Servers");
        serversProp.setExtension(registry.getExtension("linkExtension"));
        serversProp.setMultivalued(true);
        serversProp.setType(packageHistoryType);
        config = new HashMap<String,String>();
        config.put("Reciprocal Name", "Deployments");
        serversProp.setConfiguration(config);

        typeManager.savePropertyDescriptor(serversProp);

        Map<String,String> groupConfig = new HashMap<String,String>();
        // Roots the picker at the same "Server Groups" tree that createTypes uses for the server
        // groups property, so deployments and servers choose from the same groups.
        groupConfig.put("rootItem", treeItemDao.getTreeItem("Server Groups").getId());

        PropertyDescriptor serverGroupsProp =
                new PropertyDescriptor("deployment.server.groups", "Server Groups",
                        registry.getExtension("treeExtension"));
        serverGroupsProp.setType(packageHistoryType);
        serverGroupsProp.setConfiguration(groupConfig);

        typeManager.savePropertyDescriptor(serverGroupsProp);

        // Deployment type, whose children are deployment versions
        Type deployType = new Type();

        deployType.setName(DEPLOYMENT_TYPE);
        deployType.setSystemType(true);
        // Deployment items may hold only Deployment Version children.
        deployType.setAllowedChildren(Arrays.asList(packageHistoryType));

        typeManager.saveType(deployType);
    }


    // Configure Persistent types used in MMC
    private void createTypes() throws AccessException, DuplicateItemException, NotFoundException {
        // The type is saved first so the descriptors below can reference it; all four descriptors
        // are saved together at the end.
        Type serverType = new Type();
        serverType.setName(SERVER_TYPE);
        serverType.setSystemType(true);
        typeManager.saveType(serverType);

        PropertyDescriptor hostProp = new PropertyDescriptor(SERVER_LOCATION_PROPERTY,
                "Location");
        hostProp.setMultivalued(true);
        hostProp.setType(serverType);

        PropertyDescriptor agentUrlProp = new PropertyDescriptor(SERVER_AGENT_URL_PROPERTY, "Server Agent URL");
        agentUrlProp.setType(serverType);

        PropertyDescriptor configProp = new PropertyDescriptor(SERVER_CONFIGURATION_PROPERTY,
                "Server Configuration", registry.getExtension("mapExtension"));
        configProp.setType(serverType);

        Extension treeExtension = registry.getExtension("treeExtension");
        PropertyDescriptor groupsProp = new PropertyDescriptor(SERVER_GROUPS_PROPERTY, "Server Groups",
                treeExtension);

        // The tree must exist before the descriptor's configuration, because rootItem stores the
        // new root's id.
        TreeItem groups = createServerGroups(groupsProp);

        Map<String,String> groupConfig = new HashMap<String,String>();
        groupConfig.put("rootItem", groups.getId());
        groupsProp.setConfiguration(groupConfig);
        groupsProp.setType(serverType);

        typeManager.savePropertyDescriptor(hostProp);
        typeManager.savePropertyDescriptor(agentUrlProp);
        typeManager.savePropertyDescriptor(configProp);
        typeManager.savePropertyDescriptor(groupsProp);
    }

    private TreeItem createServerGroups(PropertyDescriptor groupsProp)
            throws DuplicateItemException, NotFoundException {
        // The root is saved before any child so it is persisted when children attach, then saved
        // again to keep its four children: production, staging, test and development.
        TreeItem groups = new TreeItem("Server Groups");
        treeItemDao.save(groups);
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.PRODUCTION.getName())));
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.STAGING.getName())));
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.TEST.getName())));
        treeItemDao.save(groups.addChild(new TreeItem(ServerGroup.DEVELOPMENT.getName())));
        treeItemDao.save(groups);
        return groups;
    }

    // Configure workspaces used in MMC
    private void createWorkspaces() throws RegistryException, PolicyException, AccessException,
            PropertyException, NotFoundException {
        Item provisioning;
        try {
            // A DuplicateItemException falls back to the existing item, so either way Provisioning
            // is marked internal and saved.
            provisioning = registry.newItem("Provisioning", typeManager.getTypeByName("Workspace")).getItem();
        } catch (DuplicateItemException e) {
            provisioning = registry.getItemByPath("Provisioning");
        }

        provisioning.setInternal(true);
        registry.save(provisioning);

        createWorkspace(provisioning, "Servers");
    }

    private void createWorkspace(Item parent, String name)
            throws RegistryException,
            PolicyException,
            PropertyException,
            AccessException,
            NotFoundException {
        // Existing workspaces are left as they are because duplicates are swallowed, so calling
        // this twice does no harm.
        try {
            parent.newItem(name, typeManager.getTypeByName("Workspace"));
        } catch (DuplicateItemException e) {
            // continue...
        }
    }

    private void addPermission(String id,
                               String name,
                               boolean objectPermission,
                               Group admins) throws GalaxyException {
        // The permission is saved before the grant so its id exists when granted; despite the
        // parameter name, any group may be passed, as updateFor32 does with Server Administrators.
        accessControlManager.save(new Permission(id, name, objectPermission));
        accessControlManager.grant(admins, id);
    }

    public void setTreeItemDao(TreeItemDao treeItemDao) {
        this.treeItemDao = treeItemDao;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }

    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public void setScripts(String scripts) {
        this.scripts = scripts;
    }
}
