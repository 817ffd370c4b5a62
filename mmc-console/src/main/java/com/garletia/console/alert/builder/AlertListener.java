/*
 * Reacts asynchronously to each raised-alert event and runs the builder's action only when the
 * filter, severity and server checks all pass. The settings are read from the builder at each
 * event rather than copied at construction.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.alert.RaisedAlertEvent;

import java.util.List;

import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;

@BindToEvent(RaisedAlertEvent.class)
public class AlertListener {
    private final AlertActionBuilder builder;
    private final List<String> serverIds;
    
    public AlertListener(final AlertActionBuilder builder, final List<String> serverIds) {
        this.builder = builder;
        this.serverIds = serverIds;
    }

    @OnEvent
    @Async
    public void onRaisedAlert(RaisedAlertEvent event) throws Exception {
        // A null filter lets every alert through. The checks short-circuit, so the filter runs
        // first and the later checks are skipped once one fails.
        if ((builder.filter == null || builder.filter.processAlert(event.getRaisedAlert()))
        	&& isApplicableSeverity(event.getRaisedAlert().getSeverity())
            && isInServerList(event.getServerId())) {

        	process(event.getRaisedAlert());
        }
    }
    
    private boolean isApplicableSeverity(final AlertSeverity severity) {
    	// No severities configured means every severity matches; otherwise the alert's severity
    	// must equal one of the listed ones.
    	if (builder.severities == null || builder.severities.length == 0) return true;
    	
    	for (AlertSeverity s : builder.severities) {
    		if (s.equals(severity)) return true;
    	}
    	
    	return false;
    }
    
    private boolean isInServerList(String serverId) {
        // The event's server id is the alert's server id. An empty list accepts every server.
        if (serverIds == null || serverIds.isEmpty()) return true;
        
        return serverIds.contains(serverId);
    }
    
    protected void process(RaisedAlert raisedAlert) throws Exception {
    	builder.action.doAction(raisedAlert);
    }
    
    public String getName() {
        return builder.name;
    }

    /**
     * Called by AlertActionBuilder when this listener is removed, so the action can release what
     * initialize set up.
     */
    public void destroy() throws Exception {
        builder.action.destroy();
    }
}
