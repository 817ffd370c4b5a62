/*
 * Stores alert definitions as JCR nodes under alertDefinitions, each named by its ISO9075-encoded
 * name, and finds them with XPath queries. A definition counts as matching a server when any child
 * node's id attribute equals the server's id, one of its group ids, or the id of the cluster that
 * holds the server. The cluster manager must be injected; any error while looking up the cluster
 * is swallowed, so the query still covers the server and its groups.
 */
package com.garletia.console.alert;

import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Server;

import java.util.List;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class AlertDefinitionDaoImpl extends AbstractReflectionDao<AlertDefinition> implements AlertDefinitionDao {

    private ClusterManager clusterManager;
    
    public AlertDefinitionDaoImpl() throws Exception {
        super(AlertDefinition.class, "alertDefinitions", false);
    }
    
    @Override
    protected String generateNodeName(AlertDefinition t) {
        // ISO9075 encoding turns characters that are not allowed in node names into escapes, for
        // example a space into _x0020_.
        return ISO9075.encode(t.getName());
    }

    protected String getObjectNodeName(AlertDefinition t) {
        return t.getName();
    }

    public List<AlertDefinition> getAlertDefinitionsForServer(String id) {
        // Matches any definition with a child whose id attribute equals id; single quotes in id
        // are doubled first.
        return doQuery("/jcr:root/alertDefinitions/*[*/@id = '" + escapeLiteral(id) + "']");
    }

    public List<AlertDefinition> getDefinitionsForServer(Server server, String type) {
        StringBuilder groupIdQuery = new StringBuilder();

        List<ServerGroup> groups = server.getGroups();
        for (ServerGroup g : groups) {
            if (groupIdQuery.length() > 0) {
                groupIdQuery.append(" or ");
            }
            groupIdQuery.append("*/@id = '").append(g.getId()).append("'");
        }

        StringBuilder clusterIdQuery = new StringBuilder();
        try {
            // A null result or any exception here leaves the cluster clause empty.
            Cluster cluster = clusterManager.getClusterHavingNodeId(server.getId());
            if (cluster != null) {
                clusterIdQuery.append("*/@id = '").append(cluster.getId()).append("'");
            }
        } catch (Exception ignored) {}

        StringBuilder query = new StringBuilder();
        query.append("/jcr:root/alertDefinitions/*[(*/@id = '").append(server.getId()).append("'");

        if (groupIdQuery.length() > 0) { query.append(" or (").append(groupIdQuery).append(")");}
        if (clusterIdQuery.length() > 0) {query.append(" or (").append(clusterIdQuery).append(")");}
        query.append(")");

        // A null type leaves out the type filter; only active definitions are returned in either
        // case.
        if (type != null) {
            query.append(" and type = '").append(escapeLiteral(type)).append("'");
        }
        query.append(" and active = 'true'");
        query.append("]");

        return doQuery(query.toString());
    }

    // Doubles single quotes so the value stays inside a quoted XPath string literal.
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

}
