package com.garletia.console;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.rpc.ApplicationInfo;

/**
 * The application info of the console: besides the user's global permissions, the ids of the permissions the
 * user holds on each server group (keyed by group id).
 */
public class ConsoleApplicationInfo extends ApplicationInfo {

    private HashMap<String, List<String>> groupToPermissions = new HashMap<String, List<String>>();

    public Map<String, List<String>> getGroupToPermissions() {
        return groupToPermissions;
    }

    public void setGroupToPermissions(Map<String, List<String>> groupToPermissions) {
        // The field is never null. Copying into a new map keeps later changes to the caller's map
        // from showing here, but the permission lists inside are shared.
        this.groupToPermissions = groupToPermissions == null
            ? new HashMap<String, List<String>>() : new HashMap<String, List<String>>(groupToPermissions);
    }
}
