/*
 * Routes cluster node calls to one of two agent services by the server's version. Servers at 3.4.1
 * or later go to clusterNodeServiceUnicast, and older ones go to clusterNodeService.
 * supportsUnicast makes that choice on each call from the version string returned by getServer.
 * issueTicket also converts the ticket into the older DTO type for the multicast path.
 */
package com.garletia.mmc.adaptor;

import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.agent.v3_1.dto.ClusterTicket;
import com.garletia.mmc.agent.v3_1.service.ClusterNodeService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.semver.Version;

public class ClusterNodeServiceAdaptor extends AbstractServiceAdaptor implements ClusterNodeService
{

    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Service for older agents; it receives tickets converted to the v3 DTO.
     */
    private com.garletia.mmc.agent.v3.service.ClusterNodeService clusterNodeService;
    /**
     * Service for servers whose version is 3.4.1 or later; it takes tickets unchanged.
     */
    private ClusterNodeService clusterNodeServiceUnicast;

    public ClusterTicket getTicket() throws ClusterNodeException
    {
        throw new UnsupportedOperationException("this method has not been yet implemented");
    }

    @Override
    public boolean hasClusterEntitlement()
    {
        if (supportsUnicast(getServer().getVersion()))
        {
            return this.clusterNodeServiceUnicast.hasClusterEntitlement();
        }
        else
        {
            return this.clusterNodeService.hasClusterEntitlement();
        }
    }

    @Override
    public void issueTicket(ClusterTicket clusterTicket) throws ClusterNodeException
    {
        // Older agents take the v3 ticket type, so the incoming ticket is rebuilt from its name,
        // cluster id, node id and node count; only these four fields are copied.
        if (!supportsUnicast(getServer().getVersion()))
        {
            this.logger.debug(String.format("Transforming to create cluster for multicast only agent %s", getServer()
                    .getId()));
            com.garletia.mmc.agent.v3.dto.ClusterTicket ticketMulticast = new com.garletia.mmc.agent.v3.dto.ClusterTicket();
            ticketMulticast.setClusterName(clusterTicket.getClusterName());
            ticketMulticast.setClusterId(clusterTicket.getClusterId());
            ticketMulticast.setNodeId(clusterTicket.getNodeId());
            ticketMulticast.setNumNodes(clusterTicket.getNumNodes());

            this.clusterNodeService.issueTicket(ticketMulticast);
        }
        else
        {
            this.clusterNodeServiceUnicast.issueTicket(clusterTicket);
        }
    }

    /**
     * Compares with semantic-version ordering, so "3.4.0" yields false while "3.4.1" and "3.10.0"
     * yield true. A plain string comparison would rank "3.10.0" below "3.4.1".
     */
    private boolean supportsUnicast(String serverVersion)
    {
        // Agents older than 3.4.1 only support multicast clustering
        boolean supportsUnicast = true;
        Version version = Version.parse(serverVersion);

        if (version.compareTo(Version.parse("3.4.1")) < 0)
        {
            supportsUnicast = false;
        }

        return supportsUnicast;
    }

    @Override
    public void revokeTicket() throws ClusterNodeException
    {
        if (supportsUnicast(getServer().getVersion()))
        {
            this.clusterNodeServiceUnicast.revokeTicket();
        }
        else
        {
            this.clusterNodeService.revokeTicket();
        }
    }

    public com.garletia.mmc.agent.v3.service.ClusterNodeService getClusterNodeService()
    {
        return clusterNodeService;
    }

    public void setClusterNodeService(com.garletia.mmc.agent.v3.service.ClusterNodeService clusterNodeService)
    {
        this.clusterNodeService = clusterNodeService;
    }

    public ClusterNodeService getClusterNodeServiceUnicast()
    {
        return clusterNodeServiceUnicast;
    }

    public void setClusterNodeServiceUnicast(ClusterNodeService clusterNodeServiceUnicast)
    {
        this.clusterNodeServiceUnicast = clusterNodeServiceUnicast;
    }
}
