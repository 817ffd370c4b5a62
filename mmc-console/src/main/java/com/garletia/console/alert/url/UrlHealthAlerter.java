/*
 * Keeps one Quartz job per URL-health alert definition in step with definition saves and deletes,
 * and performs the HTTP check that each job run triggers. On save, any job with the definition's
 * id is deleted first; if the definition is active, a durable job is scheduled that repeats
 * without end. On delete, the job is removed. testDefinition fetches the URL with a lazily created
 * client and compares the status with the expected one. When they differ it raises an alert
 * through the AlertManager, while lastFired keeps repeated failures from alerting more than once
 * per notification delay.
 */
package com.garletia.console.alert.url;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionDeletedEvent;
import com.garletia.console.alert.AlertDefinitionSavedEvent;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

@BindToEvents ( {AlertDefinitionSavedEvent.class, AlertDefinitionDeletedEvent.class} )
public class UrlHealthAlerter {
    
    private AlertManager alertManager;
    private Client client;
    private Scheduler scheduler;
    // Maps a definition id to the time of its last raised alert. A concurrent map, since both
    // event handlers and job runs read and write it. The entry is removed on recovery, on a new
    // save and on delete.
    private Map<String, Date> lastFired = new ConcurrentHashMap();
    
    @OnEvent
    public void onSave(AlertDefinitionSavedEvent event) {

        AlertDefinition d = event.getDefinition();
        // Definitions of any other type are ignored, so only URL-health definitions get jobs.
        if (!AlertDefinitionTypes.URL_HEALTH.getId().equals(d.getType())) { 
            return;
        }
        
        try {
            // Deleting first makes every save act as a reschedule, and it also stops the job of a
            // definition that was saved as inactive.
            scheduler.deleteJob(d.getId(), null);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }

        if (d.isActive()) {
            // period.ms must be present and numeric; otherwise valueOf throws before any job is
            // scheduled, and the old job is already gone.
            Long period = Long.valueOf(d.getProperties().get("period.ms"));
            try {
                JobDetail job = new JobDetail(d.getId(), null, URLHealthJob.class);
                // Durable, so the stored job is not removed if it is ever left without a trigger.
                job.setDurability(true);
                job.getJobDataMap().put(URLHealthJob.ALERT_DEFINITION_ID, d.getId());

                // A repeat count of -1 repeats indefinitely, with an interval of period * 1000 ms:
                // a period.ms of 30 gives a run every 30,000 ms, starting now.
                SimpleTrigger trigger = new SimpleTrigger(d.getId(), null, -1, period * 1000);
                trigger.setJobName(job.getName());
                
                // If runs were missed, for example while the scheduler was down, the check fires
                // at once instead of waiting for the next interval.
                trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);

                // Forgetting the last alert time lets the rescheduled check alert on its first
                // failure.
                lastFired.remove(d.getId());
                scheduler.scheduleJob(job, trigger);
            } catch (SchedulerException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @OnEvent
    public void onDelete(AlertDefinitionDeletedEvent event) {
        String id = event.getId();
        try {
            scheduler.deleteJob(id, null);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        } finally {
            // In finally, so the stale alert time is dropped even when deleteJob throws.
            lastFired.remove(id);
        }
    }

    // Loads the definition and checks it. A NotFoundException reaches URLHealthJob, which wraps
    // it.
    public void testDefinition(String alertDefinitionId) throws NotFoundException {
        AlertDefinition d = alertManager.getAlertDefinition(alertDefinitionId);
        testDefinition(d);
        
    }
    
    // status stays -1 when no response arrives, such as on a connection error, so it differs from
    // any real expected status and counts as a failure.
    public void testDefinition(AlertDefinition d) {
        String url = d.getProperties().get("url");
        // expectedStatus must be present and numeric, or valueOf throws before any request is
        // made.
        int expectedStatus = Integer.valueOf(d.getProperties().get("expectedStatus"));
        int status = -1;
        String message = null;
        ClientResponse response = null;

        try {
            response = (ClientResponse) getClient().resource(url).get(ClientResponse.class);
        } catch (UniformInterfaceException e) {
            // When the exception carries a response, that response is used so its real status is
            // compared. Only otherwise does the exception message become the alert message.
            if (e.getResponse() != null) {
                response = e.getResponse();
            } else {
                message = e.getMessage();
            }
        } catch (ClientHandlerException e) {
            Throwable root = e;
            // For I/O failures the IOException cause gives the more specific message, not the
            // wrapper's.
            if (e.getCause() instanceof IOException) {
                root = e.getCause();
            }
            message = root.getMessage();
        }
        
        Date previouslyFired = lastFired.get(d.getId());
        
        if (response != null) {
            status = response.getStatus();
            // With a response, its reason phrase replaces any message taken from an exception.
            message = response.getClientResponseStatus().getReasonPhrase();
        }
        
        String alertDelay = d.getProperties().get("notificationDelay");
        // Defaults the delay to 60 through setProperty when it is unset, before the value is read
        // again below. The value is compared against minutes.
        if(alertDelay == null) {
        	d.setProperty("notificationDelay", "60");
        }
        
        if (status != expectedStatus) { 
        	// Alerts on a first failure, or when the whole minutes since the last alert reach the
        	// delay. With a delay of 60, a failure 59.5 minutes later divides to 59 and is
        	// skipped; one 60 minutes later alerts and resets the time.
        	if(previouslyFired == null || ((new Date().getTime() - previouslyFired.getTime()) / (60 * 1000)) >= Long.valueOf(d.getProperties().get("notificationDelay"))) {
        		lastFired.put(d.getId(), new Date());
        		markURLAsFailed(d, status, message);
        	}
        } else {
            // A matching status clears the record, so the next failure alerts at once.
            lastFired.remove(d.getId());
        }

    }

    // Synchronized, so concurrent job runs create and share a single client.
    private synchronized Client getClient() {
        if (client == null) {
            client = new Client();
        }
        return client;
    }

    // Copies the definition's name, description, severity and type onto a new raised alert, whose
    // source is the checked url. It also records the actual status as text (-1 when no response)
    // and the message before saving.
    public void markURLAsFailed(AlertDefinition d, int actualStatus, String message) {
        RaisedAlert raisedAlert = new RaisedAlert();
        raisedAlert.setDescription(d.getDescription());
        raisedAlert.setSeverity(d.getSeverity());
        raisedAlert.setName(d.getName());
        raisedAlert.setTimestamp(System.currentTimeMillis());
        raisedAlert.setSource(d.getProperties().get("url"));
        raisedAlert.setType(d.getType());
        raisedAlert.setProperty("url.actualStatus", new Integer(actualStatus).toString());
        raisedAlert.setProperty("url.message", message);
        raisedAlert.setSeverity(d.getSeverity());
        try {
            alertManager.saveRaisedAlert(raisedAlert);
        } catch (DuplicateItemException e) {
            // TODO log
        } catch (NotFoundException e) {
            // TODO log
        }
    }


    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
        
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
        
    }

}
