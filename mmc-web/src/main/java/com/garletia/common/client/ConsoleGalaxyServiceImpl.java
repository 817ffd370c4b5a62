/*
 * Builds the application info sent to the console client, adding for the current user a map from
 * each server group id to the ids of the permissions that user holds in that group.
 * getApplicationInfo fills the inherited base fields first. It then walks the groups returned by
 * the injected server manager and asks the inherited access control manager for each group's
 * permissions, so serverManager must be injected before the first call.
 */
package com.garletia.common.client;

import com.garletia.console.ConsoleApplicationInfo;
import com.garletia.mmc.ServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ApplicationInfo;
import org.mule.galaxy.web.server.GalaxyServiceImpl;

public class ConsoleGalaxyServiceImpl extends GalaxyServiceImpl {
	
	private ServerManager serverManager;

	@Override
	public ApplicationInfo getApplicationInfo() throws RPCException {
		ConsoleApplicationInfo info = new ConsoleApplicationInfo();
		setBasicApplicationInfo(info);
		
		// A group with no permissions still gets an entry, holding an empty list.
		HashMap<String, List<String>> groupGrants = new HashMap<String, List<String>>();
		for (ServerGroup g : serverManager.getServerGroups(false)) {
			groupGrants.put(g.getId(), getGrants(g.getId()));
		}
			
		
		info.setGroupToPermissions(groupGrants);
		return info;
	}

	private List<String> getGrants(String serverGroup) {
		Set<Permission> perms = accessControlManager.getPermissions(SecurityUtils.getCurrentUser(), serverGroup);
		ArrayList<String> permIds = new ArrayList<String>();
		for (Permission p : perms) {
			permIds.add(p.getId());
		}
		return permIds;
	}

	public ServerManager getServerManager() {
		return serverManager;
	}

	public void setServerManager(ServerManager serverManager) {
		this.serverManager = serverManager;
	}

}
