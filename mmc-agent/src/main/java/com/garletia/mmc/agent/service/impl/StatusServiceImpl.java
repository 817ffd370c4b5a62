package com.garletia.mmc.agent.service.impl;

import com.garletia.common.agent.Update;
import com.garletia.common.agent.alert.AlertService;
import com.garletia.common.agent.alert.UpdateType;
import com.garletia.mmc.agent.v3.MuleUpdateType;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.service.StatusService;
import com.garletia.mmc.agent.v3.service.TrackingService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.context.notification.ServiceNotificationListener;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServiceNotification;

public class StatusServiceImpl extends AbstractService implements StatusService {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Controls whether the status of the server has changed i.e. Started, Stopped, Destroyed, etc...
     */
    private final AtomicBoolean hasStatusChanged = new AtomicBoolean(false);

    /**
     * Controls whether the list of applications deployed has changed i.e. a new application has been deployed or undeployed
     */
    private final AtomicBoolean hasApplicationSetsChanged = new AtomicBoolean(false);

    /**
     * This is used to know if a new alert has been raised.
     */
    private AlertService alertService;

    /**
     * This is used to know if new events have been added to the system.
     */
    private TrackingService trackingService;


    /**
     * Volatile so that enable(), which is called from the startup callback, is seen by threads
     * calling ping without any locking.
     */
    private volatile boolean statusServiceEnabled = false;

    /**
     * This is the listener for server notifications, it will receive core server lifecycle notifications.
     * If a notification with action 302 or 303 is received, it will turn on the flag hasStatusChanged.
     * <p/>
     * See <code>ServiceNotification</code>
     */
    private final ServerNotificationListener<ServiceNotification> serviceNotificationListener = new ServiceNotificationListener<ServiceNotification>() {
        public void onNotification(ServiceNotification notification) {
            if ((302 == notification.getAction()) || (303 == notification.getAction())) {
                hasStatusChanged.set(true);
            }
        }
    };


    protected final void registerListener(final String applicationName) throws NotificationException {
        MuleContext context = getContext(applicationName);
        // With no context, no listener is attached, so this application's status changes never
        // raise the flag. This is logged only at debug level.
        if (context == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("MuleContext for <%s> is null", applicationName));
            }
            return;
        }
        // The same listener instance goes on every application context, so all applications feed
        // one shared flag.
        context.registerListener(serviceNotificationListener);
    }

    public void enable() {
        statusServiceEnabled = true;
    }

    /**
     * Collects the pending updates: raised alerts, generated events and status changes.
     * While the service is not yet enabled, only reports that it is disabled.
     */
    public Set<Update> ping() throws Exception {
        Set<Update> events = new HashSet<Update>();
    	// While disabled, the change flags are neither read nor cleared. A status change seen
    	// before startup finishes is therefore still reported by the first ping after enabling.
    	if (!statusServiceEnabled) {
    		events.add(MuleUpdateType.STATUS_SERVICE_DISABLED);
    		return events;
    	}

    	// Now update the update set with any new updates of the server
        boolean alertRaised = alertService.isAlertRaised();
        if (alertRaised) {
            events.add(UpdateType.ALERT_RAISED);
        }

        // In any case set server events detected if there are any pending events processed
        boolean eventGenerated = trackingService.hasAccumulatedTransactions();
        if (eventGenerated) {
            events.add(UpdateType.EVENT_GENERATED);
        }

        // Reading clears the flag, so several changes between two pings give one STATUS_CHANGED.
        // Any other caller of hasStatusChanged would hide the change from the next ping.
        if (hasStatusChanged()) {
            events.add(MuleUpdateType.STATUS_CHANGED);
        }

        return events;
    }

    /**
     * Returns true if the status of the instance itself has been changed, resetting the flag.
     */
    public boolean hasStatusChanged() {
        // getAndSet reads and clears in one atomic step. A change set concurrently by the
        // notification listener is either returned now or kept for the next call.
        return hasStatusChanged.getAndSet(false);
    }

    /**
     * Returns true if there are changes in the set of applications being run in this instance,
     * resetting the flag.
     */
    public boolean hasApplicationSetsChanged() {
        return hasApplicationSetsChanged.getAndSet(false);
    }

    /**
     * @param alertService the alert service this StatusService uses
     */
    public void setAlertService(AlertService alertService) {
        this.alertService = alertService;
    }

    /**
     * @param trackingService the tracking service this StatusService uses
     */
    public void setTrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    /**
     * @param applicationService the application service whose application additions and removals are tracked;
     *                           must be an {@link ApplicationServiceImpl}
     */
    public void setApplicationService(ApplicationService applicationService) {
        ((ApplicationServiceImpl) ApplicationServiceImpl.class.cast(applicationService)).registerApplicationListener(new ApplicationServiceImpl.ApplicationListener() {

            public void onApplicationAdded(final String applicationName) {
                // Set before the listener is registered, so the new application is reported even
                // if registration fails or its context is missing.
                hasApplicationSetsChanged.set(true);

                try {
                    registerListener(applicationName);
                } catch (NotificationException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Failed to register listener to <" + applicationName + ">", e);
                    }
                }
            }

            public void onApplicationRemoved(String appName) {
                hasApplicationSetsChanged.set(true);
            }
        });
    }

    @Override
    public void afterPropertiesSet() {
    	StatusServiceDeploymentListener statusServiceDeploymentListener = new StatusServiceDeploymentListener(this);
    	// Enabling waits for the deployment service's startup callback instead of happening here,
    	// at bean initialisation.
    	getDeploymentService().addStartupListener(statusServiceDeploymentListener);
    }

}
