/*
 * Registers a small standard MBean on the platform MBean server before each test and unregisters
 * it after. The tests build ComparableAttributeMBeanWatch instances over one of its attributes,
 * with a ThresholdSLA holding the comparison sign and threshold. They check which
 * ThresholdEventType isBreached reports for each sign, and that an unknown sign or an attribute
 * the bean lacks makes building the watch fail. They also check that checkValue hands the handler
 * an alert carrying the value it read. Alerts go into a list shared by the handler and the
 * assertions.
 */
package com.garletia.common.agent.watch.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.ThresholdAlertInfo;
import com.garletia.common.agent.sla.AlertHandler;
import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ComparableAttributeMBeanWatchTest {

    /**
     * Standard MBean naming: the interface is the implementing class name plus MBean, which
     * exposes Level and Mode as read-only attributes.
     */
    public interface GaugeMBean {
        long getLevel();

        String getMode();
    }

    public static class Gauge implements GaugeMBean {
        /**
         * Volatile, so a value written by the test thread is visible to a reader on another
         * thread.
         */
        volatile long level;

        public long getLevel() {
            return level;
        }

        public String getMode() {
            return "active";
        }
    }

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Gauge gauge = new Gauge();
    private final List<AlertInfo> alerts = new ArrayList<AlertInfo>();
    private ObjectName name;

    @Before
    public void register() throws Exception {
        name = new ObjectName("test.watch:type=Gauge");
        // Registering fails if the name is already taken, so the @After unregister is what lets
        // the next test register the same name again.
        server.registerMBean(gauge, name);
    }

    @After
    public void unregister() throws Exception {
        server.unregisterMBean(name);
    }

    /**
     * Builds a watch on the named attribute: the sign goes into the SLA properties under the
     * comparison type key, the threshold stays a string, and every alert is added to the alerts
     * list.
     */
    private ComparableAttributeMBeanWatch<ThresholdSLA> watch(String attribute, String sign, String threshold) throws Exception {
        ThresholdSLA sla = new ThresholdSLA();
        sla.setId("level");
        sla.setThreshold(threshold);
        sla.getProperties().put(ComparableAttributeMBeanWatch.COMPARISON_TYPE_PROPERTY, sign);
        ComparableAttributeMBeanWatch<ThresholdSLA> watch = new ComparableAttributeMBeanWatch<ThresholdSLA>(1000L, name, attribute);
        watch.setSLA(sla);
        watch.setAlertType("JMX_ATTRIBUTE");
        watch.setAlertHandler(new AlertHandler() {
            public void onAlert(AlertInfo alert) {
                alerts.add(alert);
            }
        });
        // Called before returning, so tests only get initialised watches; the two rejection tests
        // expect their exceptions while this helper builds the watch.
        watch.initialise();
        return watch;
    }

    @Test
    public void numberAboveAGreaterThanThresholdIsAHighBreach() throws Exception {
        ComparableAttributeMBeanWatch<ThresholdSLA> watch = watch("Level", ">", "10");
        // Equal to the threshold is no breach for '>': 10 gives null, while 11 gives
        // SLA_BREACHED_HIGH.
        assertNull(watch.isBreached(10L));
        assertEquals(ThresholdEventType.SLA_BREACHED_HIGH, watch.isBreached(11L));
    }

    @Test
    public void numberBelowALowerThanThresholdIsALowBreach() throws Exception {
        ComparableAttributeMBeanWatch<ThresholdSLA> watch = watch("Level", "<", "10");
        // Values of other number types are compared too: the double 9.5 is below 10 and breaches
        // low, and the int 12 does not.
        assertEquals(ThresholdEventType.SLA_BREACHED_LOW, watch.isBreached(9.5d));
        assertNull(watch.isBreached(12));
    }

    @Test
    public void equalStringIsAGenericBreach() throws Exception {
        ComparableAttributeMBeanWatch<ThresholdSLA> watch = watch("Mode", "=", "active");
        // With '=' a matching string gives the generic breach type rather than high or low, and a
        // different string gives null.
        assertEquals(ThresholdEventType.SLA_BREACHED_GENERIC, watch.isBreached("active"));
        assertNull(watch.isBreached("idle"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownSignIsRejected() throws Exception {
        // '>=' is rejected, although '>', '<' and '=' are accepted by the other tests.
        watch("Level", ">=", "10");
    }

    @Test(expected = RuntimeException.class)
    public void missingAttributeIsRejected() throws Exception {
        // The gauge has no Pressure attribute; it exposes only Level and Mode.
        watch("Pressure", ">", "10");
    }

    @Test
    public void periodicCheckRaisesAnAlertWithTheAttributeValue() throws Exception {
        ComparableAttributeMBeanWatch<ThresholdSLA> watch = watch("Level", ">", "10");
        // 5 is under 10, so the first check raises nothing; 42 then breaches, which gives exactly
        // one alert.
        gauge.level = 5;
        watch.checkValue();
        gauge.level = 42;
        watch.checkValue();

        assertEquals(1, alerts.size());
        ThresholdAlertInfo alert = (ThresholdAlertInfo) alerts.get(0);
        assertEquals(ThresholdEventType.SLA_BREACHED_HIGH, alert.getType());
        // The attribute is a long, so the current value comes back boxed as a Long; the expected
        // value is written 42L so the boxed types match in assertEquals.
        assertEquals(42L, alert.getThresholdValues().getCurrentValue());
        assertEquals("JMX_ATTRIBUTE", alert.getAlertType());
    }
}
