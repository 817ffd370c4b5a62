/*
 * Collects a name, server names, an optional filter, severities and an action through chained
 * calls, then turns them into a registered AlertListener. install resolves server names to ids and
 * removes any listener with the same name. It then initializes the action and registers the new
 * listener. The listener keeps a reference to this builder and reads its fields at each event, so
 * later changes to the builder affect an installed listener. uninstall removes listeners by name
 * only.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.AlertSeverity;
import com.garletia.mmc.ServerManager;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.event.EventManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AlertActionBuilder {
    /**
     * Name that identifies the installed listener; installing again under the same name replaces
     * the earlier one.
     */
    protected String name;
    protected String[] servers;
    protected AlertFilter filter;
    protected AlertAction action;
    protected AlertSeverity[] severities;

    public AlertActionBuilder name(String name) {
        this.name = name;
        return this;
    }
    
    public AlertActionBuilder servers(String... servers) {
        this.servers = servers;
        return this;
    }
    
    public AlertActionBuilder filter(AlertFilter filter) {
        this.filter = filter;
        return this;
    }
    
    public AlertActionBuilder severity(AlertSeverity...severities) {
    	this.severities = severities;
    	return this;
    }
    
    public AlertActionBuilder doAction(AlertAction action) {
        this.action = action;
        return this;
    }
    
    public AlertListener install(ApplicationContext context) throws Exception {
        // The context is handed over before initialize, so actions such as EmailAction can look up
        // beans when they run.
        if (action instanceof ApplicationContextAware) {
            ((ApplicationContextAware)action).setApplicationContext(context);
        }

        EventManager eventManager = (EventManager) context.getBean("eventManager");
        ServerManager serverManager = (ServerManager) context.getBean("serverManager");
        
        List<String> serverIds = new ArrayList<String>();
        // With no servers given the id list stays empty, which the listener treats as matching
        // every server.
        if (servers != null) {
            for (String serverName : servers) {
                serverIds.add(serverManager.getServerByName(serverName, false).getId());
            }
        }
        
        AlertListener listener = new AlertListener(this, serverIds);
        
        // An existing listener with this name is destroyed and removed before the new action is
        // initialized and registered.
        removeListener(eventManager, name);
        
        action.initialize();
        
        eventManager.addListener(listener);
        
        return listener;
    }
    
    public void uninstall(final ApplicationContext context) throws Exception {
        EventManager eventManager = (EventManager) context.getBean("eventManager");
     
        removeListener(eventManager, name);
    }
    
    protected void removeListener(EventManager eventManager, String name) throws Exception {
        for (Object o : eventManager.getListeners()) {
            if (o instanceof AlertListener) {
                final AlertListener alertListener = (AlertListener)o;
                // Listeners are matched by name equality, so every AlertListener with this name is
                // removed and its action destroyed.
                if (name.equals(alertListener.getName())) {
                    eventManager.removeListener(o);
                    
                    alertListener.destroy();
                }
            }
        }
    }
    
}
