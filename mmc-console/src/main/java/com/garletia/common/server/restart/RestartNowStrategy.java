/*
 * Restarts each listed server at once, one after another, through the server manager. A restart
 * denied with AccessException is logged as a warning and skipped, so the rest of the list still
 * restarts.
 */
package com.garletia.common.server.restart;

import com.garletia.mmc.ServerManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.security.AccessException;

public class RestartNowStrategy implements RestartStrategy {

    protected final Log log = LogFactory.getLog(getClass());

    public void restartServers(ServerManager serverManager, List<String> serverIds) {
        for (String id : serverIds) {
            try {
                serverManager.restartServerNow(id);
            } catch (AccessException e) {
                log.warn("Could not restart server. Access denied.", e);
            }

        }
    }

}
