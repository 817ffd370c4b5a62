/*
 * Checks the canned alert transformers. ThreadPoolAlertTransformer and ExceptionAlertTransformer
 * turn an AlertDefinition's properties into watched SLAs. ExceptionAlertInfoTransformer turns an
 * exception alert from an old agent into a RaisedAlert. Tests build definitions from definition(),
 * which fixes name, description and severity, so each test sets only the type and its own
 * properties.
 */
package com.garletia.mmc.alert.canned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.common.agent.alert.Severity;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.common.agent.sla.SLA;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.mmc.AlertDefinitionTypes;

import java.util.List;

import org.junit.Test;

public class AlertTransformersTest {

    /**
     * The WARNING severity set here is what the thread pool test expects back as Severity.WARNING
     * on the SLA.
     */
    private static AlertDefinition definition(String type) {
        AlertDefinition def = new AlertDefinition();
        def.setType(type);
        def.setName("pool-alert");
        def.setDescription("Pool busy");
        def.setSeverity(AlertSeverity.WARNING);
        return def;
    }

    @Test
    public void threadPoolAlertWatchesActiveTasksAgainstAShareOfTheMaximum() {
        AlertDefinition def = definition(AlertDefinitionTypes.THREAD_POOL.getId());
        def.setProperty("threadpool.name", "orders");
        // 80 percent of the pool's maximum active threads becomes the threshold in the high
        // expression asserted below.
        def.setProperty("usage.ratio.percent", "80");
        def.setProperty("period.ms", "5000");

        // One definition yields exactly one watch, and its period comes from period.ms.
        List<WatchInfo<MuleSLA>> watches = new ThreadPoolAlertTransformer().transform(def);

        assertEquals(1, watches.size());
        WatchInfo<MuleSLA> watch = watches.get(0);
        MuleSLA sla = watch.getSLA();
        assertEquals("canned.alert.type.threadPool", watch.getCannedAlertType());
        assertEquals(5000, watch.getPeriodMs());
        // The pool name is appended in parentheses to the definition's description.
        assertEquals("Pool busy (orders)", sla.getDescription());
        assertEquals(Severity.WARNING, sla.getSeverity());
        // The pool name "orders" becomes the registry key threadpool.orders, quoted inside the
        // expression.
        assertEquals("registry.'threadpool.orders'", sla.getTargetObjectExpression());
        // The threshold is computed in the expression from the live maxThreadsActive, multiplied
        // by 80, divided by 100 and cast to Integer; for example, 50 maximum threads give 40.
        assertEquals("(registry.'threadpool.orders'.threadingProfile.maxThreadsActive * 80 / 100) as Integer",
                sla.getHighExpression());
        assertEquals(1, sla.getDampeningBatchSize());
    }

    @Test(expected = IllegalArgumentException.class)
    public void transformerRefusesDefinitionsOfAnotherType() {
        // A transformer checks the definition type, so passing an exception definition to the
        // thread pool transformer raises IllegalArgumentException.
        new ThreadPoolAlertTransformer().transform(definition(AlertDefinitionTypes.EXCEPTION.getId()));
    }

    @Test
    public void exceptionAlertSubscribesToTheExceptionTypeOfItsApplication() {
        AlertDefinition def = definition(AlertDefinitionTypes.EXCEPTION.getId());
        def.setProperty("exception.type", "java.io.IOException");
        def.setProperty("application.name", "orders-app");

        SLA sla = new ExceptionAlertTransformer().transform(def).get(0).getSLA();

        // The exception type travels as an SLA property under the subscription key, while the
        // application name is a MuleSLA field, hence the cast.
        assertEquals("java.io.IOException", sla.getProperties().get("canned.alert.type.exception.subscription"));
        assertEquals("orders-app", ((MuleSLA) sla).getApplicationName());
    }

    @Test
    public void oldAgentsExceptionAlertsAreRaisedLikeNewOnes() {
        SLA sla = new SLA();
        sla.setId("exc");
        sla.setDescription("Exceptions");
        sla.setSeverity(Severity.CRITICAL);
        // The old agent's alert is the v2 DTO, carrying the SLA plus the source, message and root
        // cause.
        com.garletia.mmc.agent.v2.dto.ExceptionAlertInfo info = new com.garletia.mmc.agent.v2.dto.ExceptionAlertInfo();
        info.setSla(sla);
        info.setSource("flow1");
        info.setMessage("boom");
        info.setRootCause("java.io.IOException");

        // The first argument becomes the raised alert's server id.
        RaisedAlert alert = new ExceptionAlertInfoTransformer().transform("s$1", info);

        // The alert is typed as a current exception alert, and the SLA's CRITICAL severity maps to
        // AlertSeverity.CRITICAL.
        assertEquals(AlertDefinitionTypes.EXCEPTION.getId(), alert.getType());
        assertEquals(AlertSeverity.CRITICAL, alert.getSeverity());
        assertEquals("s$1", alert.getServerId());
        // The message and root cause become alert properties under exception.message and
        // exception.root.cause.
        assertEquals("boom", alert.getProperty("exception.message"));
        assertEquals("java.io.IOException", alert.getProperty("exception.root.cause"));
    }

    @Test
    public void otherAlertInfosAreNotExceptionAlerts() {
        // A plain AlertInfo must be refused. The test returns once the exception's message names
        // ExceptionAlertInfo, and falls through to the AssertionError if nothing is thrown.
        try {
            new ExceptionAlertInfoTransformer().transform("s$1", new com.garletia.common.agent.alert.AlertInfo());
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("ExceptionAlertInfo"));
            return;
        }
        throw new AssertionError("expected IllegalArgumentException");
    }
}
