package com.garletia.mmc.agent.v3_1.dto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClusterNodeAddressTest {

    /** The agent joins these strings into the cluster ticket and splits them again at ':'. */
    @Test
    public void addressIsTheIpAndThePortWhenThereIsOne() {
        assertEquals("10.0.0.1", new ClusterNodeAddress("10.0.0.1", null).toString());
        assertEquals("10.0.0.1", new ClusterNodeAddress("10.0.0.1", "").toString());
        assertEquals("10.0.0.1:5701", new ClusterNodeAddress("10.0.0.1", "5701").toString());
    }
}
