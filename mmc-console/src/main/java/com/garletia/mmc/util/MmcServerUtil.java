package com.garletia.mmc.util;

import com.garletia.mmc.ServerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers about registered servers.
 */
public final class MmcServerUtil {

    private MmcServerUtil() { }

    /**
     * @return the ids, among the given ones, of the servers that are not up (not answering their heartbeat)
     */
    public static List<String> verifyServerStatus(Collection<String> serverIds, ServerManager serverManager) {
        // Ids come back in the order of serverIds. The result is empty if all are up or none are
        // given. Each id costs one isServerUp call, and duplicates are checked again.
        List<String> unreachable = new ArrayList<String>();
        for (String serverId : serverIds) {
            if (!serverManager.isServerUp(serverId)) {
                unreachable.add(serverId);
            }
        }
        return unreachable;
    }

}
