/*
 * FieldValidator for Deployment that checks the server and group ids in a deployment request. It
 * checks them against the current servers and groups from ServerManager, then translate adds the
 * accepted ids to the deployment's latest entry. Errors while loading servers or groups are logged
 * at debug level and leave an empty collection. When that happens, every id that needs the failed
 * lookup is rejected. serverManager is set only through its setter.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.rest.dto.DeploymentRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.AccessException;

public class ServerIdsValidator implements FieldValidator<Deployment> {

    private ServerManager serverManager;
    protected final Log logger = LogFactory.getLog("com.garletia.mmc.rest");

    /**
     * Only a DeploymentRequest is accepted, and its getServers() set is what gets checked. Any
     * other request type throws NotValidRequestForFieldValidator.
     */
    public Set<String> validate(RestRequest r) throws NotValidIdException, NotValidNameException, NotValidRequestForFieldValidator {

        if (r instanceof DeploymentRequest) {
            return this.validate(((DeploymentRequest) r).getServers());
        } else {
            throw new NotValidRequestForFieldValidator();
        }

    }

    /**
     * Null or empty input returns null, not an empty set. A known server id is rejected when its
     * cluster status is non-null. Any other id must be a group id. For example, {"s1","g1"} passes
     * when s1 is a server with a null cluster status and g1 is a group, and the same set is
     * returned. The first bad id throws, always with the SERVER_ID type.
     */
    public Set<String> validate(Set<String> ids) throws NotValidIdException, NotValidNameException {
        if (ids != null && !ids.isEmpty()) {
            Map<String, Server> currentServers = getServers();

            List<String> allIds = getGroupIds();
            // Server ids are appended too, but ids found among the servers are decided in the
            // first branch, so the else branch in effect checks group ids.
            allIds.addAll(currentServers.keySet());

            for (String id : ids) {
                if (currentServers.keySet().contains(id)) {

                    if (currentServers.get(id).getClusterStatus() != null) {
                        throw new NotValidIdException(id, NotValidIdException.NotValidIdType.SERVER_ID);
                    }
                } else {
                    if (!allIds.contains(id)) {
                        throw new NotValidIdException(id, NotValidIdException.NotValidIdType.SERVER_ID);
                    }

                }
            }
            return ids;
        }

        return null;
    }

    private List<String> getGroupIds() {
        List<String> currentGroupsIds = new ArrayList<String>();
        // Starting from an empty list means an AccessException leaves no group ids, so every
        // non-server id then fails validation.
        List<ServerGroup> currentGroups = Collections.emptyList();
        try {
            currentGroups = serverManager.getServerGroups(true);
        } catch (AccessException e) {
            logger.debug("Access Exception " + e);
        }
        for (ServerGroup s : currentGroups) {
            currentGroupsIds.add(s.getId());
        }
        return currentGroupsIds;

    }

    private Map<String, Server> getServers() {
        Map<String, Server> currentServers = new HashMap<String, Server>();
        // The empty Results default is what gets iterated when any of the three lookups below
        // throws.
        Results<Server> serverResults = new Results<Server>();
        try {
            // Asks for the group named "all" with offset 0 and a limit of Integer.MAX_VALUE.
            serverResults = serverManager.getServersForGroup("all", 0, Integer.MAX_VALUE, "");
        } catch (NotFoundException e) {
            logger.debug("Server not found for any groups " + e);
        } catch (AccessException e) {
            logger.debug("Access Exception " + e);
        } catch (RegistryException e) {
            logger.debug("Registry Exception " + e);
        }

        for (Server s : serverResults.getData()) {
            // Keyed by server id, so a repeated id keeps the last Server seen.
            currentServers.put(s.getId(), s);
        }
        return currentServers;
    }


    /**
     * A null set, which validate returns for empty input, adds nothing. Otherwise each id is added
     * to deployment.getLatest(), which must therefore be non-null.
     */
    public void translate(Set<String> ids, Deployment deployment) {
        if (ids != null) {
            for (String id : ids) {

                deployment.getLatest().addServerId(id);
            }
        }

    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }


}
