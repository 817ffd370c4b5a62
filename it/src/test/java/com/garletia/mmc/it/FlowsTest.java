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
import com.garletia.mmc.client.MmcServiceImpl;

/**
 * Job 9, flows: listed, started and stopped, their endpoints listed, stopped and started through the REST API;
 * pausing, statistics, favourites and a group's flows as the web client's flow screens reach them through the
 * console's MmcServiceImpl.
 */
public class FlowsTest extends RegisteredServerTestBase {

    @Test
    public void listsAndControlsTheFlowsOfTheServer() throws Exception {
        String flows = "/servers/" + serverId + "/flows";
        assertEquals(3, call("GET", flows, null, 200).get("total").getIntValue());
        assertEquals("RUNNING", status(flows, "orders"));
        assertEquals("poll://orders", call("GET", flows + "/orders/example/endpoints", null, 200)
                .get("data").get(0).get("address").getTextValue());

        assertEquals("The flow stopped succesfully", body(request("POST", flows + "/orders/example/stop"), "stop", 200));
        assertEquals("STOPPED", status(flows, "orders"));
        assertEquals("The flow started succesfully", body(request("POST", flows + "/orders/example/start"), "start", 200));
        assertEquals("RUNNING", status(flows, "orders"));

        String ticker = flows + "/orders/example/endpoints/orderTicker";
        assertEquals("orderTicker", call("POST", ticker + "/stop", null, 200).get(0).getTextValue());
        assertEquals("stopped", endpointStatus(flows));
        call("POST", ticker + "/start", null, 200);
        assertEquals("started", endpointStatus(flows));
        assertEquals("No valid endpoints name specified",
                body(request("POST", flows + "/orders/example/endpoints/nothing/stop"), "stop nothing", 409));

        signIn();
        MmcServiceImpl mmc = bean("mmcService", MmcServiceImpl.class);
        MuleTargetId server = MuleTargetId.standAloneInstance(serverId);
        FlowId orders = new FlowId("example", "orders");

        // only Mule services pause; the example application has flows only
        Map<MuleTargetId, List<FlowId>> selection = Collections.singletonMap(server, Collections.singletonList(orders));
        assertEquals(Collections.singletonList(orders), mmc.pauseFlows(selection));
        try {
            mmc.pauseService(serverId, orders);
            fail("paused a flow");
        } catch (RPCException e) {
            assertEquals("<Flow{orders}> is not an instance of Service", e.getMessage());
        }

        // statistics of a stopped flow, cleared
        assertTrue(mmc.stopFlows(selection).isEmpty());
        assertTrue(mmc.clearFlowStatistics(selection).isEmpty());
        bean("flowManager", FlowManager.class).setDirtyServer(serverId);
        assertEquals(0, mmc.getFlow(server, orders).getProcessedEvents());
        assertTrue(mmc.startFlows(selection, 0).isEmpty());

        mmc.setFavorite(serverId, false, orders, "flow", true);
        assertEquals(orders, mmc.listFavoriteFlows().get(0).getFlowId());
        assertTrue(mmc.getFlow(server, orders).isFavorite());
        mmc.setFavorite(serverId, false, orders, "flow", false);
        assertTrue(mmc.listFavoriteFlows().isEmpty());

        ServerGroup group = new ServerGroup();
        group.setName("Blue");
        String groupId = mmc.saveServerGroup(group);
        mmc.addToGroup(Collections.singletonList(serverId), groupId);
        assertEquals(3, mmc.listFlowsForGroup(0, 10, groupId, "name", false).getTotalLength());
    }

    private static String endpointStatus(String flows) throws Exception {
        return call("GET", flows + "/orders/example/endpoints", null, 200).get("data").get(0).get("status").getTextValue();
    }

    private static String status(String flows, String name) throws Exception {
        for (JsonNode flow : call("GET", flows, null, 200).get("data")) {
            if (name.equals(flow.get("flowId").get("name").getTextValue())) {
                return flow.get("status").getTextValue();
            }
        }
        return null;
    }
}
