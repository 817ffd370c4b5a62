/*
 * Contract for running a callback once for each given server id.
 */
package com.garletia.mmc.server;

import java.util.Set;

public interface ServerExecutor {
    interface Runnable {
        void run(String serverId);
    }

    void execute(Set<String> serverIds, Runnable block);
}
