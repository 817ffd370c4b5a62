package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.garletia.mmc.AuditManager;
import com.garletia.mmc.AuditStartedResponse;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.client.MmcServiceImpl;

/**
 * Flow auditing, as the web client's audit screen runs it through the console's MmcServiceImpl. The agent
 * captures messages only in a Mule Enterprise runtime: on this standalone runtime without Enterprise licence
 * support, starting or capturing a batch is refused, and nothing is ever audited.
 */
public class FlowAuditingTest extends RegisteredServerTestBase {

    @Test
    public void auditingIsRefusedOutsideMuleEnterprise() throws Exception {
        signIn();
        MmcServiceImpl mmc = bean("mmcService", MmcServiceImpl.class);
        FlowId orders = new FlowId("example", "orders");
        Map<MuleTargetId, List<FlowId>> selection = Collections.singletonMap(
                MuleTargetId.standAloneInstance(serverId), Collections.singletonList(orders));

        // Every selected flow comes back in getFlowsNotCaptured, because this runtime cannot
        // capture at all.
        AuditStartedResponse started = mmc.startAuditing(selection, 60000);
        assertEquals(Collections.singletonList(orders), started.getFlowsNotCaptured());
        // captureNextAuditBatch answers with the flows it could not capture, here the same
        // single-flow list.
        assertEquals(Collections.singletonList(orders), mmc.captureNextAuditBatch(selection));
        try {
            // Where the service answered with a list, the AuditManager itself throws, and the
            // message is compared word for word.
            bean("auditManager", AuditManager.class).captureNextBatch(serverId, orders);
            fail("captured without Mule Enterprise");
        } catch (IllegalStateException e) {
            assertEquals("MMC Agent can only be used with Mule Enterprise.", e.getMessage());
        }

        // With nothing started, the flow stays DISABLED and no flow is listed as audited.
        assertEquals(AuditStatus.DISABLED, mmc.getAuditStatus(serverId, orders));
        assertTrue(mmc.getAuditedFlows().isEmpty());
        // the rest answers "not audited", which the web client's service takes as nothing to do
        assertTrue(mmc.pauseAuditing(selection).isEmpty());
        assertTrue(mmc.continueAuditing(selection).isEmpty());
        assertNull(mmc.getAuditMessages(serverId, orders, 0).getMessageSummaries());
        // The session ids from startAuditing are passed back even though no session captured
        // anything.
        assertTrue(mmc.stopAuditing(selection, started.getAuditSessionIds(), false).isEmpty());
    }
}
