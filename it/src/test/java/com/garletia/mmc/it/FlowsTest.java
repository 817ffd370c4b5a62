/*
 * Exercises one registered server's flows end to end: first over REST with the base class's call,
 * request and body helpers, then through the console's RPC service bean, which needs the test
 * thread signed in. Steps run in a fixed order, because each leaves the orders or billing flow
 * stopped, paused, starred or running, and the next assertion reads that state. Status checks go
 * through flow(), which fetches the full flow list on every call. Before reading processed-event
 * counts that changed on the server, the flow manager marks the server dirty.
 */
package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.RPCException;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Router;
import com.garletia.mmc.client.MmcServiceImpl;

/**
 * Flows: listed, started and stopped, their endpoints listed, stopped and started through the REST API;
 * pausing (refused for a flow; the service billing pauses, shows its routers and starts again), statistics, favourites and a group's flows as the web client's flow screens reach them through the
 * console's MmcServiceImpl.
 */
public class FlowsTest extends RegisteredServerTestBase {

    @Test
    public void listsAndControlsTheFlowsOfTheServer() throws Exception {
        String flows = "/servers/" + serverId + "/flows";
        // The group check at the end expects the same total of 4, since that group holds only this
        // server.
        assertEquals(4, call("GET", flows, null, 200).get("total").getIntValue());
        assertEquals("RUNNING", status(flows, "orders"));
        // The path names the flow before its application; this checks only the first endpoint of
        // orders.
        assertEquals("poll://orders", call("GET", flows + "/orders/example/endpoints", null, 200)
                .get("data").get(0).get("address").getTextValue());

        // Stop and start answer with plain text, so the body is read raw instead of as JSON.
        assertEquals("The flow stopped succesfully", body(request("POST", flows + "/orders/example/stop"), "stop", 200));
        assertEquals("STOPPED", status(flows, "orders"));
        assertEquals("The flow started succesfully", body(request("POST", flows + "/orders/example/start"), "start", 200));
        assertEquals("RUNNING", status(flows, "orders"));

        String ticker = flows + "/orders/example/endpoints/orderTicker";
        // Stopping answers with a JSON array of the endpoint names it stopped.
        assertEquals("orderTicker", call("POST", ticker + "/stop", null, 200).get(0).getTextValue());
        assertEquals("stopped", endpointStatus(flows));
        call("POST", ticker + "/start", null, 200);
        assertEquals("started", endpointStatus(flows));
        // An unknown endpoint name is answered with 409 and a plain-text message.
        assertEquals("No valid endpoints name specified",
                body(request("POST", flows + "/orders/example/endpoints/nothing/stop"), "stop nothing", 409));

        // The RPC calls below run on this thread, so it needs the administrator set as the
        // logged-in user.
        signIn();
        MmcServiceImpl mmc = bean("mmcService", MmcServiceImpl.class);
        MuleTargetId server = MuleTargetId.standAloneInstance(serverId);
        FlowId orders = new FlowId("example", "orders");

        // only Mule services pause: the flow is refused, the service billing pauses and starts again
        Map<MuleTargetId, List<FlowId>> selection = Collections.singletonMap(server, Collections.singletonList(orders));
        // pauseFlows returns the flows it could not pause, here the single selected flow.
        assertEquals(Collections.singletonList(orders), mmc.pauseFlows(selection));
        try {
            mmc.pauseService(serverId, orders);
            fail("paused a flow");
        } catch (RPCException e) {
            assertEquals("<Flow{orders}> is not an instance of Service", e.getMessage());
        }
        FlowId billing = new FlowId("example", "billing");
        List<Router> routers = mmc.getRouters(server, billing);
        assertEquals("inbound", routers.get(0).getName());
        assertEquals("pass-through-router", routers.get(1).getName());
        assertEquals("vm://audit", routers.get(1).getEndpoints().get(0).getAddress());
        mmc.pauseService(serverId, billing);
        assertEquals("PAUSED", status(flows, "billing"));
        // The count is taken before the wait and must be above 0, which shows billing had been
        // taking messages in.
        long processed = mmc.getFlow(server, billing).getProcessedEvents();
        assertTrue(processed > 0);
        Thread.sleep(1500); // billing polls every second: paused, it takes nothing in
        // Without marking the server dirty, the second read would not be a fresh count, and the
        // equality would not prove the pause.
        bean("flowManager", FlowManager.class).setDirtyServer(serverId);
        assertEquals(processed, mmc.getFlow(server, billing).getProcessedEvents());
        assertEquals("The flow started succesfully", body(request("POST", flows + "/billing/example/start"), "start", 200));
        assertEquals("RUNNING", status(flows, "billing"));

        // statistics of a stopped flow, cleared
        assertTrue(mmc.stopFlows(selection).isEmpty());
        assertTrue(mmc.clearFlowStatistics(selection).isEmpty());
        bean("flowManager", FlowManager.class).setDirtyServer(serverId);
        assertEquals(0, mmc.getFlow(server, orders).getProcessedEvents());
        // orders is started again so that later steps see it running.
        assertTrue(mmc.startFlows(selection, 0).isEmpty());

        // Stars orders for the signed-in administrator; the same call with false removes the star
        // further down.
        mmc.setFavorite(serverId, false, orders, "flow", true);
        assertEquals(orders, mmc.listFavoriteFlows().get(0).getFlowId());
        assertTrue(mmc.getFlow(server, orders).isFavorite());
        // flows cached again for another user (as the business-event job does) keep the caller's star
        bean("flowManager", FlowManager.class).setDirtyServer(serverId);
        // Refills the flow list as the "system" user; the star set by the administrator must
        // survive this.
        bean("flowManager", FlowManager.class).listFlows("system", server, true);
        assertTrue(mmc.getFlow(server, orders).isFavorite());
        // The REST listing shows the same star.
        assertTrue(flow(flows, "orders").get("favorite").getBooleanValue());
        mmc.setFavorite(serverId, false, orders, "flow", false);
        assertTrue(mmc.listFavoriteFlows().isEmpty());

        // A new group holding only this server, so its flow total equals the server's 4.
        ServerGroup group = new ServerGroup();
        group.setName("Blue");
        String groupId = mmc.saveServerGroup(group);
        mmc.addToGroup(Collections.singletonList(serverId), groupId);
        assertEquals(4, mmc.listFlowsForGroup(0, 10, groupId, "name", false).getTotalLength());
    }

    /**
     * Reads the first endpoint of orders only.
     */
    private static String endpointStatus(String flows) throws Exception {
        return call("GET", flows + "/orders/example/endpoints", null, 200).get("data").get(0).get("status").getTextValue();
    }

    private static String status(String flows, String name) throws Exception {
        return flow(flows, name).get("status").getTextValue();
    }

    /**
     * Matches on flowId.name and returns null when no flow has that name, so status() would then
     * fail with a NullPointerException.
     */
    private static JsonNode flow(String flows, String name) throws Exception {
        for (JsonNode flow : call("GET", flows, null, 200).get("data")) {
            if (name.equals(flow.get("flowId").get("name").getTextValue())) {
                return flow;
            }
        }
        return null;
    }
}
