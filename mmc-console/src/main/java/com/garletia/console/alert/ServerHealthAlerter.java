/*
 * Turns server up and down health events into raised alerts, handled asynchronously. It picks the
 * alert definitions tied to the server for the matching type. For each one it either clears a
 * restart marker or builds and saves a raised alert through the alert manager. The three
 * collaborators are injected by setters and must all be set before events arrive.
 */
package com.garletia.console.alert;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;

import java.util.List;

import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;

@BindToEvent(ServerHealthEvent.class)
public class ServerHealthAlerter {

    private AlertDefinitionDao alertDefinitionDao;
    private AlertManager alertManager;
    private ServerManager serverManager;
    
    @Async
    @OnEvent
    public void onServerHealthEvent(final ServerHealthEvent event) throws Exception {
        Server server = serverManager.getServer(event.getServerId());

        // The type string selects which definitions apply: "SERVER_UP" when the event reports the
        // server up, otherwise "SERVER_DOWN".
        String type;

        if (event.isUp()) {
            type = "SERVER_UP";
        } else {
            type = "SERVER_DOWN";
        }
        List<AlertDefinition> defs = alertDefinitionDao.getDefinitionsForServer(server, type);
        for (AlertDefinition d : defs) {
            // a definition parked during a restart raises no alert; it is only unparked
            if (d.getProperties().containsKey("alert.restarting")) {
                d.getProperties().remove("alert.restarting");

                // Saving the definition keeps the marker removed, so the next health change for
                // this server raises an alert.
                alertManager.saveAlertDefinitions(d);
            } else {
                RaisedAlert raisedAlert = new RaisedAlert();
                raisedAlert.setSeverity(d.getSeverity());
                raisedAlert.setName(d.getName());
                // The timestamp is the time the event is handled, not a time carried by the event.
                raisedAlert.setTimestamp(System.currentTimeMillis());
                raisedAlert.setSource(server.getName());
                raisedAlert.setServerId(event.getServerId());
                // Looks the server up again by the same id, so source and server name both end up
                // as the server's name.
                raisedAlert.setServerName(serverManager.getServer(event.getServerId())
                        .getName());
                raisedAlert.setType(d.getType());
                if (event.isUp()) {
                    raisedAlert.setDescription("Server " + server.getName()+" came online.");
                } else {
                    raisedAlert.setDescription("Server " + server.getName()+" went offline.");
                }

                // Each matching definition produces its own alert, so two definitions give two
                // alerts for one event.
                alertManager.saveRaisedAlert(raisedAlert);
            }
        }
    }

    
    public void setAlertDefinitionDao(AlertDefinitionDao alertDefinitionDao) {
        this.alertDefinitionDao = alertDefinitionDao;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }
    
    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }
}
