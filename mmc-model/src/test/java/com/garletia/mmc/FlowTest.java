package com.garletia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FlowTest
{
    @Test
    public void credentialsAreStrippedFromEndpointUris()
    {
        Flow flow = new Flow();
        flow.setInboundEndpoints(Arrays.asList("http://user:secret@localhost:8081/in", "vm://queue"));
        assertEquals(Arrays.asList("http://localhost:8081/in", "vm://queue"), flow.getInboundEndpointsStripAuthInfo());
    }

    @Test
    public void stoppedOrPassiveFlowIsNotManageable()
    {
        Flow flow = new Flow();
        flow.setStatus(FlowStatus.RUNNING);
        assertTrue(flow.isManageable());
        flow.setHAMode(HAMode.PASSIVE);
        assertFalse(flow.isManageable());
        flow.setHAMode(HAMode.ACTIVE);
        flow.setStatus(FlowStatus.STOPPED);
        assertFalse(flow.isManageable());
    }

    @Test
    public void flowIsAuditedUnlessAuditingIsDisabled()
    {
        Flow flow = new Flow();
        flow.setAuditStatus(AuditStatus.PAUSED);
        assertTrue(flow.isAuditing());
        flow.setAuditStatus(AuditStatus.DISABLED);
        assertFalse(flow.isAuditing());
    }
}
