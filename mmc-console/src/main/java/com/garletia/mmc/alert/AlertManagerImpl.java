/*
 * Sets up the MuleSLA alert manager by filling, in initialize, the alert definition types and two
 * transformer registries. Alert transformers are keyed by the ids of type constants. Alert info
 * transformers are keyed by literal type strings. The registrations only take effect once
 * initialize has been called.
 */
package com.garletia.mmc.alert;

import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.console.alert.AbstractAlertManagerImpl;
import com.garletia.console.alert.canned.JmxAttributeAlertTransformer;
import com.garletia.console.alert.canned.LogAlertInfoTransformer;
import com.garletia.console.alert.canned.LogAlertTransformer;
import com.garletia.console.alert.canned.LowMemoryAlertTransformer;
import com.garletia.console.alert.canned.StatsAlertTransformer;
import com.garletia.console.alert.canned.ThresholdAlertInfoTransformer;
import com.garletia.mmc.AlertDefinitionTypes;
import com.garletia.mmc.alert.canned.CustomExpressionAlertTransformer;
import com.garletia.mmc.alert.canned.ExceptionAlertInfoTransformer;
import com.garletia.mmc.alert.canned.ExceptionAlertTransformer;
import com.garletia.mmc.alert.canned.ThreadPoolAlertTransformer;

public class AlertManagerImpl extends AbstractAlertManagerImpl<MuleSLA> {

  @Override
  public void initialize() {
    setAlertDefinitionTypes(AlertDefinitionTypes.getTypes());

    // The first three transformers are mmc-specific ones from the mmc canned package, keyed by the
    // mmc AlertDefinitionTypes.
    registerAlertTransformer(AlertDefinitionTypes.CUSTOM_EXPRESSION.getId(), new CustomExpressionAlertTransformer());
    registerAlertTransformer(AlertDefinitionTypes.THREAD_POOL.getId(), new ThreadPoolAlertTransformer());
    registerAlertTransformer(AlertDefinitionTypes.EXCEPTION.getId(), new ExceptionAlertTransformer());
    // The four shared canned console transformers are keyed by ids from the console client
    // renderer's AlertDefinitionTypes, a different class with the same simple name.
    registerAlertTransformer(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOW_MEMORY.getId(), new LowMemoryAlertTransformer());
    registerAlertTransformer(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.JMX_ATTRIBUTE.getId(), new JmxAttributeAlertTransformer());
    registerAlertTransformer(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOG.getId(), new LogAlertTransformer());
    registerAlertTransformer(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.STATS.getId(), new StatsAlertTransformer());

    // Five keys here get ThresholdAlertInfoTransformer, each with its own instance, while log and
    // exception alerts get dedicated transformers. The keys are plain strings, so any lookup needs
    // exactly these spellings, including the differently styled JMX_ATTRIBUTE.
    registerAlertInfoTransformer("canned.alert.type.lowMemory", new ThresholdAlertInfoTransformer());
    registerAlertInfoTransformer("JMX_ATTRIBUTE", new ThresholdAlertInfoTransformer());
    registerAlertInfoTransformer("canned.alert.type.log", new LogAlertInfoTransformer());
    registerAlertInfoTransformer("canned.alert.type.stats", new ThresholdAlertInfoTransformer());
    registerAlertInfoTransformer("canned.alert.type.custom", new ThresholdAlertInfoTransformer());
    registerAlertInfoTransformer("canned.alert.type.threadPool", new ThresholdAlertInfoTransformer());
    registerAlertInfoTransformer("canned.alert.type.exception", new ExceptionAlertInfoTransformer());
  }
}
