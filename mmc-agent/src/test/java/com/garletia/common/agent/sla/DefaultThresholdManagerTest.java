/*
 * Tests the dampening of DefaultThresholdManager. An alert handler records each alert in a list,
 * and every test gets a new manager and list and raises high breaches on source pool.
 */
package com.garletia.common.agent.sla;

import static org.junit.Assert.assertEquals;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.ThresholdAlertInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DefaultThresholdManagerTest {

    private final List<AlertInfo> alerts = new ArrayList<AlertInfo>();

    private final DefaultThresholdManager manager = new DefaultThresholdManager(new AlertHandler() {
        public void onAlert(AlertInfo alert) {
            alerts.add(alert);
        }
    });

    private ThresholdSLA sla(long batchSize, boolean fireOnce) {
        ThresholdSLA sla = new ThresholdSLA();
        sla.setDampeningBatchSize(batchSize);
        sla.setFireOnce(fireOnce);
        return sla;
    }

    private void breach(ThresholdSLA sla, long value) {
        manager.breached("pool", value, ThresholdEventType.SLA_BREACHED_HIGH, sla, "canned.alert.type.threadPool");
    }

    @Test
    public void everyBatchOfConsecutiveBreachesRaisesOneAlert() {
        ThresholdSLA sla = sla(2, false);
        // Five consecutive breaches with batch size 2 raise alerts at the 2nd and the 4th; the 5th
        // starts a batch that never completes.
        for (int i = 1; i <= 5; i++) {
            breach(sla, i);
        }
        assertEquals(2, alerts.size());
        ThresholdAlertInfo second = (ThresholdAlertInfo) alerts.get(1);
        // The second alert carries the value of the breach that completed its batch, 4, which is
        // also the highest value seen.
        assertEquals(4L, second.getThresholdValues().getCurrentValue());
        assertEquals(4L, second.getThresholdValues().getHighestValue());
        assertEquals("pool", second.getSource());
    }

    @Test
    public void clearingStartsTheBatchAgain() {
        ThresholdSLA sla = sla(2, false);
        breach(sla, 1);
        // Clearing after a single breach counts one clear and drops the unfinished batch, so the
        // next breach does not complete it.
        manager.clear();
        breach(sla, 1);
        assertEquals(0, alerts.size());
        assertEquals(1, manager.getValues().getClearedCount());
    }

    @Test
    public void fireOnceRaisesASingleAlertUntilCleared() {
        // With batch size 0 and fire once, the first breach raises an alert and later breaches
        // stay silent until clear lets the next breach raise one again.
        ThresholdSLA sla = sla(0, true);
        breach(sla, 1);
        breach(sla, 2);
        assertEquals(1, alerts.size());
        manager.clear();
        breach(sla, 3);
        assertEquals(2, alerts.size());
    }
}
