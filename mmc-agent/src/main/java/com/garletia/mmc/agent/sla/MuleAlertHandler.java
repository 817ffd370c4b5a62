/*
 * Before the inherited alert handling runs, swaps a context-aware SLA on the alert for the plain
 * MuleSLA it wraps, so the handler only sees the wrapped object.
 */
package com.garletia.mmc.agent.sla;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.handlers.AlertHandlerImpl;

public class MuleAlertHandler extends AlertHandlerImpl {

    @Override
    public void onAlert(AlertInfo event) {
        //unwrap the delegate
        SLA sla = event.getSla();
        if (sla instanceof MuleSLAContextAware) {
            MuleSLAContextAware muleSla = (MuleSLAContextAware) sla;
            // Any other SLA type is passed on unchanged.
            event.setSla(muleSla.getDelegate());
        }
        
        super.onAlert(event);
    }

}
