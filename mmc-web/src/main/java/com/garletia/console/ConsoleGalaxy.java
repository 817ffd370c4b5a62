/*
 * Answers client-side permission questions for server groups, servers and clusters, using the
 * group-to-permission map in the console application info together with the inherited global
 * hasPermission check. A server or cluster check passes when any one of its groups grants the
 * permission. An item with no groups falls back to checking the global permission or any group at
 * all.
 */
package com.garletia.console;

import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Server;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.web.client.Galaxy;

public class ConsoleGalaxy extends Galaxy {

	public ConsoleGalaxy() {
		super(true);
	}

	public ConsoleGalaxy(boolean licenseEnabled) {
		super(licenseEnabled);
	}

	public boolean hasPermissionForServerGroup(String serverGroupId, String permission) {
		// The id "all" is checked against global permissions only, not against the per-group map.
		if ("all".equals(serverGroupId)) {
			return hasPermission(permission);
		}

		ConsoleApplicationInfo info = (ConsoleApplicationInfo) getApplicationInfo();
		Map<String,List<String>> groupToPerms = info.getGroupToPermissions();
		// An id missing from the map, or a list without the permission, yields false.
		if (groupToPerms.containsKey(serverGroupId)) {
			List<String> perms = groupToPerms.get(serverGroupId);
			if (perms.contains(permission)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasPermissionForServer(Server server, String permission) {
		// An ungrouped server passes if the user has the permission globally or in any one group.
		if (server.getGroups().isEmpty()) {
			return hasPermissionForAnyGroup(permission);
		} 
		
		for (ServerGroup group : server.getGroups()) {
			if (hasPermissionForServerGroup(group.getId(), permission)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasPermissionForCluster(ClusterData clusterData, String permission) {
		if (clusterData.getGroups().isEmpty()) {
			return hasPermissionForAnyGroup(permission);
		} 
		
		for (ServerGroup group : clusterData.getGroups()) {
			if (hasPermissionForServerGroup(group.getId(), permission)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasPermissionForAnyGroup(String permission) {
		ConsoleApplicationInfo info = (ConsoleApplicationInfo) getApplicationInfo();
		if (hasPermission(permission)) {
			return true;
		}
		
		Map<String,List<String>> groupToPerms = info.getGroupToPermissions();
		for (List<String> perms : groupToPerms.values()) {
			if (perms.contains(permission)) {
				return true;
			}
		}


		return false;
	}


}
