package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.jcr.Session;

import com.garletia.common.client.DashboardService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.console.client.dashboard.RemoteDashboardService;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionTypes;
import com.garletia.mmc.Attribute;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Criterion;
import com.garletia.mmc.MmcPlugin;
import com.garletia.mmc.Operator;
import com.garletia.mmc.Query;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.TransactionSummary;
import com.garletia.mmc.TransactionSummaryList;
import com.garletia.mmc.adaptor.ClusterNodeServiceAdaptor;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;
import com.garletia.mmc.tracking.LocalTransactionStore;
import com.garletia.mmc.tracking.TrackingService;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.mule.galaxy.Registry;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.Permission;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.SessionFactory;

/**
 * The console's jobs that need no more than the registered server, as the web client's services and the REST API
 * reach them (one started Mule server and console for all):
 * <ul>
 * <li>Clustering is licence-checked. The Mule runtime has no clustering licence, so the console refuses to
 * make a cluster of the registered server, with its own message, and no cluster exists for the other cluster
 * requests.</li>
 * <li>Business-event transactions, as the console takes them from an agent (into its local transaction
 * store), stored through JPA by the persist thread, then searched by criteria and read back as the tracking screen
 * does.</li>
 * <li>The dashboard as the web client keeps it (the console's DashboardService): default portlets, a saved
 * portlet with its chart, the server's metric charts, and chart images drawn by JFreeChart from the agent's
 * statistics.</li>
 * <li>User groups and their permissions through /api/usergroups, and a user of such a group held to them by
 * the console's services.</li>
 * <li>The console's plug-in as the host installs it at start (types, workspaces, groups and permissions, its
 * recorded version), and its upgrade from an older version.</li>
 * </ul>
 */
public class ConsoleServicesTest extends RegisteredServerTestBase {

    @Test
    public void clusteringIsRefusedWithoutALicence() throws Exception {
        signIn();
        // the agent answers the entitlement question from the runtime's licence check
        RemoteContext.setServerId(serverId);
        assertFalse(bean("clusterNodeServiceAdaptor", ClusterNodeServiceAdaptor.class).hasClusterEntitlement());
        assertFalse(bean("clusterManager", ClusterManager.class).canCreateCluster());

        assertEquals("Cluster Node Exception: Cannot add nodes to the cluster c1: these servers cannot join it: mule-1@127.0.0.1",
                call("POST", "/clusters", "{\"name\":\"c1\",\"version\":\"" + call("GET", "/servers/" + serverId, null, 200)
                        .get("version").getTextValue() + "\",\"nodes\":[\"" + serverId + "\"]}", 400)
                        .get("message").getTextValue());
        assertEquals(0, call("GET", "/clusters", null, 200).get("total").getIntValue());
        // the server stays a stand-alone server
        assertEquals(false, call("GET", "/servers/" + serverId, null, 200).get("clustered").getBooleanValue());

        String none = "/clusters/local$3a0f8c55-4a8c-4b8d-bd0a-3f3d2b0c1a11";
        body(request("GET", none + "/status"), "status", 404);
        body(request("POST", none + "/restart"), "restart", 404);
        body(request("DELETE", none), "disband", 404);
        assertEquals("Some nodes weren't found", call("POST", none + "/addnodes", "{\"nodes\":[\"" + serverId + "\"]}",
                400).get("message").getTextValue());
    }

    @Test
    public void transactionsAreStoredAndSearchedByCriteria() throws Exception {
        signIn();
        TrackingService tracking = bean("trackingService", TrackingService.class);
        Calendar now = Calendar.getInstance();
        LocalTransactionStore store = bean("localTransactionStore", LocalTransactionStore.class);
        store.addTransactions(serverId, Arrays.asList(
                transaction("tx-1", "order-1", "Completed", now, "shipping"),
                transaction("tx-2", "order-2", "Failed", now, "inventory")));

        Attribute customId = attribute(tracking.listTransactionAttributes(), "customId");
        Criterion isOrder2 = new Criterion(customId, operator(tracking.listOperators(customId), "equals"), "order-2");
        TransactionSummaryList found = null;
        // the persist thread stores the batch within a few seconds
        for (int i = 0; i < 30 && (found == null || found.getActualListCount() == 0); i++) {
            Thread.sleep(500);
            found = tracking.search(new Query("all", 0, 50, Collections.singletonList(isOrder2),
                    Collections.<Criterion>emptyList()), false, "timestamp");
        }
        assertEquals(1, found.getActualListCount());
        TransactionSummary tx = found.getTransactionSummaries().get(0);
        assertEquals("order-2", tx.getCustomId());
        assertEquals("Failed", tx.getStatusLabel());
        assertEquals("example", tx.getApplicationName());

        com.garletia.mmc.Event event = tracking.fetchDetails(tx.getId()).get(0);
        assertEquals("inventory", event.getFlowName());
        assertEquals("mule-1", event.getServerName());

        Attribute flowName = attribute(tracking.listEventAttributes(), "flowName");
        Criterion inShipping = new Criterion(flowName, operator(tracking.listOperators(flowName), "starts with"), "ship");
        found = tracking.search(new Query("all", 0, 50, Collections.<Criterion>emptyList(),
                Collections.singletonList(inShipping)), false, "timestamp");
        assertEquals(1, found.getActualListCount());
        assertEquals("order-1", found.getTransactionSummaries().get(0).getCustomId());
        assertEquals(2, tracking.search(new Query("any", 0, 50, Collections.singletonList(isOrder2),
                Collections.singletonList(inShipping)), true, "id").getActualListCount());
        // a page holds its part of the order of all the matches
        assertEquals("order-2", tracking.search(new Query("any", 0, 1, Collections.singletonList(isOrder2),
                Collections.singletonList(inShipping)), true, "id").getTransactionSummaries().get(0).getCustomId());

        // the running agent's transactions: the example application's orders flow raises the business event
        // order-placed; the heartbeat announces EVENT_GENERATED and the console takes them from the agent
        Attribute name = attribute(tracking.listEventAttributes(), "name");
        Criterion placed = new Criterion(name, operator(tracking.listOperators(name), "equals"), "order-placed");
        found = null;
        for (int i = 0; i < 120 && (found == null || found.getActualListCount() == 0); i++) {
            Thread.sleep(500);
            found = tracking.search(new Query("all", 0, 50, Collections.<Criterion>emptyList(),
                    Collections.singletonList(placed)), false, "timestamp");
        }
        assertTrue("no transaction from the agent", found.getActualListCount() > 0);
        tx = found.getTransactionSummaries().get(0);
        assertEquals("example", tx.getApplicationName());
        assertEquals("Completed", tx.getStatusLabel());
        event = tracking.fetchDetails(tx.getId()).get(0);
        assertEquals("orders", event.getFlowName());
        assertEquals("order-placed", event.getName());
        assertEquals("poll", event.getProperties().get("channel"));
    }

    private static Operator operator(List<Operator> operators, String id) {
        for (Operator o : operators) {
            if (o.id().equals(id)) {
                return o;
            }
        }
        throw new AssertionError(id + " not in " + operators);
    }

    private static Attribute attribute(List<Attribute> attributes, String name) {
        for (Attribute a : attributes) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        throw new AssertionError(name + " not in " + attributes);
    }

    private static Transaction transaction(String id, String customId, String status, Calendar at, String flow) {
        Event event = new Event("test", "received", new Type("MESSAGE_RECEIVED"), at, id + "-m1", flow);
        return new Transaction(id, customId, new Transaction.Status(status, "Failed".equals(status) ? 1 : 0), "example",
                at, at, Collections.singletonList(event));
    }

    @Test
    public void portletsChartsAndChartImages() throws Exception {
        signIn();
        DashboardService dashboard = bean("dashboardService", DashboardService.class);
        List<String> types = new ArrayList<String>();
        for (PortletDefinition p : dashboard.getGlobalPortlets()) {
            types.add(p.getType());
        }
        assertEquals(Arrays.asList("GLOBAL_SERVER_HEALTH", "DEPLOYMENT_STATUS", "RAISED_ALERTS", "APPLICATION_STATUS"), types);
        // a server's charts start with the default one
        ChartDefinition memory = dashboard.getServerCharts(serverId).get(0);
        assertEquals("memory.pool.Total", memory.getMetric());
        assertEquals("mule-1", memory.getServerTypeDestination().getName());

        // a metrics portlet with that chart, kept for the user
        PortletDefinition metrics = new PortletDefinition();
        metrics.setName("Metrics");
        metrics.setType(PortletDefinitionTypes.GLOBAL_METRIC_CHARTING);
        metrics.setColumn(1);
        String portletId = dashboard.save(metrics);
        ChartDefinition chart = (ChartDefinition) memory.clone();
        chart.setId(null);
        chart.setPortletId(portletId);
        dashboard.saveCharts(Collections.singletonList(chart));
        // a portlet of the server's own dashboard is not a global one
        PortletDefinition serverPortlet = new PortletDefinition();
        serverPortlet.setType(PortletDefinitionTypes.GLOBAL_METRIC_CHARTING);
        serverPortlet.setServerId(serverId);
        String serverPortletId = dashboard.save(serverPortlet);
        assertEquals(1, dashboard.getServerPortlets(serverId).size());
        assertEquals(serverPortletId, bean("dashboardRpc", RemoteDashboardService.class).getServerPortlets(serverId).get(0).getId());
        assertEquals(5, dashboard.getGlobalPortlets().size());
        assertEquals("memory.pool.Total", dashboard.getPortletCharts(portletId).get(0).getMetric());

        // the chart image, as the portlet's <img> asks for it
        HttpURLConnection c = request("GET", "/../handler/chart.png?serverId=" + serverId + "&p=" + memory.getMetric()
                + "&xz=300&yz=150&ct=line");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
        assertEquals(300, image.getWidth());
        assertEquals(150, image.getHeight());

        dashboard.delete(portletId);
        dashboard.delete(serverPortletId);
        assertEquals(4, dashboard.getGlobalPortlets().size());
    }

    @Test
    public void serverChartsForAllServersAndForOneServer() throws Exception {
        signIn();
        DashboardService dashboard = bean("dashboardService", DashboardService.class);
        ChartDefinition forAll = dashboard.getServerCharts(serverId).get(0);
        ChartDefinition own = (ChartDefinition) forAll.clone();
        own.setId(null);
        own.setName("This server's memory");
        own.setServerTypeDestination(new ServerTypeDestination(serverId, false));
        dashboard.saveCharts(Collections.singletonList(own));
        // the server's metrics portlet saves back every chart it lists, each pointed at this server
        List<ChartDefinition> listed = dashboard.getServerCharts(serverId);
        assertEquals(2, listed.size());
        dashboard.saveCharts(listed);
        assertEquals(2, dashboard.getServerCharts(serverId).size());
        List<ChartDefinition> onOtherServer = dashboard.getServerCharts("another-server");
        assertEquals(1, onOtherServer.size());
        assertEquals(forAll.getId(), onOtherServer.get(0).getId());
        dashboard.saveCharts(Collections.<ChartDefinition>emptyList(), Collections.singletonList(own.getId()));
    }

    @Test
    public void groupsGrantPermissionsToTheirUsers() throws Exception {
        JsonNode permissions = call("GET", "/usergroups/permissions", null, 200).get("permissions");
        assertTrue(permissions.toString(), permissions.toString().contains("TRACKING_VIEW"));

        assertEquals("The following permssions are not valid: \"[NO_SUCH]\"", call("POST", "/usergroups",
                "{\"name\":\"Operators\",\"permissions\":[\"SERVER_VIEW\",\"NO_SUCH\"]}", 400).get("message").getTextValue());
        JsonNode group = call("POST", "/usergroups", "{\"name\":\"Operators\",\"description\":\"ops\","
                + "\"permissions\":[\"SERVER_VIEW\"]}", 201);
        assertEquals(api + "/usergroups/Operators", group.get("href").getTextValue());
        call("POST", "/usergroups", "{\"name\":\"Operators\",\"permissions\":[]}", 500);
        group = call("PUT", "/usergroups/Operators", "{\"name\":\"Operators\",\"description\":\"operators\","
                + "\"permissions\":[\"SERVER_VIEW\",\"VIEW_ALERTS\"]}", 200);
        assertEquals("operators", call("GET", "/usergroups/Operators", null, 200).get("description").getTextValue());
        assertEquals(2, call("GET", "/usergroups/Operators", null, 200).get("permissions").size());

        // a user of that group sees servers but not the tracked transactions
        User operator = new User("operator");
        operator.getGroups().add(bean("accessControlManager", AccessControlManager.class).getGroupByName("Operators"));
        bean("userManager", UserManager.class).save(operator);
        SecurityUtils.setLoggedInUser(operator);
        try {
            assertEquals("mule-1", bean("serverManager", ServerManager.class).getServer(serverId).getName());
        } finally {
            SecurityUtils.setLoggedInUser(null);
        }
        SecurityUtils.setLoggedInUser(operator);
        try {
            List<Criterion> none = Collections.emptyList();
            bean("trackingService", TrackingService.class).search(new Query("all", 0, 10, none, none), false, "id");
            fail("TRACKING_VIEW is not granted");
        } catch (AccessException expected) {
            // refused
        } finally {
            SecurityUtils.setLoggedInUser(null);
        }

        call("DELETE", "/usergroups/Operators", null, 200);
        body(request("GET", "/usergroups/Operators"), "deleted group", 404);
    }

    @Test
    public void installedAtStartAndUpgradedFromAnOlderVersion() throws Exception {
        signIn();
        TypeManager types = bean("typeManager", TypeManager.class);
        for (String type : new String[] {MmcPlugin.SERVER_TYPE, MmcPlugin.DEPLOYMENT_TYPE, MmcPlugin.DEPLOYMENT_VERSION_TYPE}) {
            assertEquals(type, types.getTypeByName(type).getName());
        }
        Registry registry = bean("registry", Registry.class);
        assertNotNull(registry.getItemByPath("Applications"));
        assertNotNull(registry.getItemByPath("Provisioning/Deployments"));

        AccessControlManager access = bean("accessControlManager", AccessControlManager.class);
        Group monitors = access.getGroupByName("Monitors");
        assertTrue(names(access.getGrantedPermissions(monitors)).contains("FLOW_LIST"));
        assertTrue(names(access.getGrantedPermissions(access.getGroupByName("Administrators")))
                .contains("MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS"));
        Session session = bean("sessionFactory", SessionFactory.class).getSession();
        try {
            assertEquals(MmcPlugin.VERSION_350, session.getNode("/plugins/" + MmcPlugin.class.getName())
                    .getProperty("version").getLong());
        } finally {
            session.logout();
        }

        // an install of 3.4.2 had no FLOW_LIST for monitors: the upgrade grants it; an up-to-date one changes nothing
        MmcPlugin plugin = bean("mmcPlugin", MmcPlugin.class);
        access.revoke(monitors, Collections.singleton("FLOW_LIST"));
        plugin.upgrade(MmcPlugin.VERSION_350);
        assertFalse(names(access.getGrantedPermissions(monitors)).contains("FLOW_LIST"));
        plugin.upgrade(MmcPlugin.VERSION_342);
        assertTrue(names(access.getGrantedPermissions(monitors)).contains("FLOW_LIST"));
    }

    private static Set<String> names(Set<Permission> permissions) {
        Set<String> names = new HashSet<String>();
        for (Permission p : permissions) {
            names.add(p.getId());
        }
        return names;
    }
}
