package com.garletia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ClusterFlowBuilderTest
{
    private static Service node(long processed, long totalTime, long maxTime, long maxQueue)
    {
        Service service = new Service();
        service.setFlowId(new FlowId("app", "f"));
        service.setMuleTargetId(MuleTargetId.standAloneInstance("s"));
        service.setAuditStatus(AuditStatus.CAPTURING);
        service.setOutboundEndpoints(new ArrayList<String>());
        service.setProcessedEvents(processed);
        service.setTotalProcessingTime(totalTime);
        service.setMaxProcessingTime(maxTime);
        service.setMinProcessingTime(maxTime - 1);
        service.setMinExecutionTime(maxTime - 1);
        service.setMaxQueueSize(maxQueue);
        service.setAsyncEventsReceived(1);
        return service;
    }

    @Test(expected = IllegalArgumentException.class)
    public void clusterFlowNeedsANodeFlow()
    {
        ClusterFlowBuilder.createFlow("c1", "cluster", Collections.<Flow>emptyList());
    }

    @Test
    public void countersAreSummedOverNodes()
    {
        Flow flow = ClusterFlowBuilder.createFlow("c1", "cluster", Arrays.asList(node(2, 20, 5, 1), node(3, 40, 9, 7)));
        assertEquals(5L, flow.getProcessedEvents());
        assertEquals(60L, flow.getTotalProcessingTime());
        assertEquals(2L, flow.getAsyncEventsReceived());
    }

    @Test
    public void averageIsTotalTimeOverProcessedEvents()
    {
        Flow flow = ClusterFlowBuilder.createFlow("c1", "cluster", Arrays.asList(node(2, 20, 5, 1), node(3, 40, 9, 7)));
        assertEquals(12L, flow.getAverageProcessingTime());
    }

    @Test
    public void averageIsUnknownWithoutProcessedEvents()
    {
        Flow flow = ClusterFlowBuilder.createFlow("c1", "cluster", Arrays.asList(node(0, 0, 0, 0)));
        assertEquals(-1L, flow.getAverageProcessingTime());
    }

    @Test
    public void extremesAreTakenOverTheNodes()
    {
        Service flow = (Service) ClusterFlowBuilder.createFlow("c1", "cluster", Arrays.asList(node(2, 20, 5, 1), node(3, 40, 9, 7)));
        assertEquals(9L, flow.getMaxProcessingTime());
        assertEquals(7L, flow.getMaxQueueSize());
        assertEquals(4L, flow.getMinProcessingTime());
        assertEquals(4L, flow.getMinExecutionTime());
    }

    @Test
    public void clusterFlowRunsOnTheClusterWithAuditingDisabled()
    {
        Flow flow = ClusterFlowBuilder.createFlow("c1", "cluster", Arrays.asList(node(1, 1, 1, 1)));
        assertEquals(MuleTargetId.clusterInstance("c1"), flow.getMuleTargetId());
        assertEquals("f (cluster)", flow.getFullName());
        assertEquals(AuditStatus.DISABLED, flow.getAuditStatus());
        assertTrue(flow instanceof Service);
    }
}
