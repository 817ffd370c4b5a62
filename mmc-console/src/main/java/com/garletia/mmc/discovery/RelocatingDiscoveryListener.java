/*
 * Updates the server registry when a known, paired server is announced at a new host and port.
 * serverAdded finds the server by its discovery id and returns early if the server is unknown or
 * its last health status is "ok". Otherwise it builds an https agent URL from the announced host
 * and port. If another registered server already holds that URL, that server takes over the
 * relocated server's old URL and host IP. The relocated server is then saved with the new URL and
 * host. The ServerManager must be injected through its setter before events arrive.
 */
package com.garletia.mmc.discovery;

import com.garletia.discovery.DiscoveryEngine;
import com.garletia.discovery.ServerIdentifier;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.util.SecurityUtils;

public class RelocatingDiscoveryListener implements DiscoveryEngine.DiscoveryListener<ServerIdentifier> {

    protected final Log logger = LogFactory.getLog(getClass());
    
    private ServerManager serverManager;

    public RelocatingDiscoveryListener() {
    }

    @Override
    public void serverAdded(DiscoveryEngine.DiscoveryEvent<ServerIdentifier> event) {
        ServerIdentifier identifier = event.getServerIdentifier();

        // An unpaired announcement returns before entering privileged mode and before any registry
        // access.
        if(!identifier.isPaired()) {
            return;
        }

        try {
            // Privileged mode is ended in the finally block, and that block also runs on the early
            // returns inside this try.
            SecurityUtils.startDoPrivileged();
            String instanceId = identifier.getId();

            //first attempt to find the server by discovery id
            Server server;
            try {
                server = serverManager.getServerByDiscoveryId(instanceId);
                
                // a healthy server has not been relocated
                String status = server.getHealth().getLastStatus();
                // A server whose last status is "ok" is treated as not relocated and left
                // unchanged. A null status is not equal to "ok", so it continues into the
                // relocation path.
                if ("ok".equals(status)) {
                    return;
                }

            }
            catch (NotFoundException e) {
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Relocate candidate server found, but we know "
                            + "nothing about it: " + instanceId);
                }
                               
                // Unknown servers are only logged. This listener updates existing records and
                // never creates new ones.
                return;
            }
            
            // build the agent url from the discovered host and port
            String urlString = String.format("https://%s:%d/mmc-support",
                    identifier.getHost(), identifier.getPort());
            // fails on a malformed url
            new URL(urlString);

            // the interesting case is when the agent url is already registered
            // onto another server

            try {
                Server swapServer = this.serverManager.getServerByAgentUrl(urlString);
                // The registry id of the URL's holder is compared with the discovery id. When they
                // are equal, no swap is done.
                if (!swapServer.getId().equals(instanceId)) {

                    if (logger.isInfoEnabled()) {
                        String msg = String.format("Swapping connection details "
                            + "between servers:%n"
                            + "==>     Name: %s%n"
                            + "          Id: %s%n"
                            + "  InstanceID: %s%n"
                            + "   Agent URL: %s%n"
                            + "%n"
                            + "<==     Name: %s%n"
                            + "          Id: %s%n"
                            + "  InstanceID: %s%n"
                            + "   Agent URL: %s%n",
                            server.getName(), server.getId(),
                            server.getInstanceId(), server.getAgentUrl(),
                            swapServer.getName(), swapServer.getId(),
                            swapServer.getInstanceId(), swapServer.getAgentUrl()
                       );

                        logger.info(msg);
                    }

                    // Gives the other server the previous connection details
                    // of the relocated server.
                    swapServer.setAgentUrl(server.getAgentUrl());
                    swapServer.setHostIp(server.getHostIp());
                    // The other server is saved first, before the later save gives the relocated
                    // server the new URL.
                    this.serverManager.saveServer(swapServer);


                }
            } catch (NotFoundException e) {
                // no other server uses this agent url
            }

            if (logger.isInfoEnabled()) {

                String msg = String.format("Server has been relocated, updating "
                        + "registry records:%n"
                        + "        Name: %s%n"
                        + "          Id: %s%n"
                        + "  InstanceID: %s%n"
                        + "   Agent URL: %s%n",
                        server.getName(), server.getId(), instanceId,
                        urlString
                );

                logger.info(msg);
            }
            
            // These updates apply whether or not a swap took place. The host IP is set to the
            // announced host string as it is.
            server.setAgentUrl(urlString);
            server.setHostIp(identifier.getHost());
            this.serverManager.saveServer(server);
            
        } catch(Exception e) {
            // Any failure, including a malformed URL rejected by the URL constructor, is logged
            // and not rethrown.
            logger.error(e);
            
        } finally {
            SecurityUtils.endDoPrivileged();
        }

    }

    /**
     * Removal announcements are ignored, and registry records stay as they are.
     */
    @Override
    public void serverRemoved(DiscoveryEngine.DiscoveryEvent<ServerIdentifier> event) {


    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }
}
