/*
 * Stores alert destinations as JCR nodes under alertDestinations, named by their ISO9075-encoded
 * names, and keeps dependent alert notifications in step with them. Saving a destination
 * reinstalls every notification that refers to it. Deleting one first uninstalls those
 * notifications and then removes the node. The notification DAO is fetched from the Spring
 * application context by bean name on first use, so setApplicationContext must have run before
 * save or delete.
 */
package com.garletia.console.alert;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AlertDestinationDaoImpl extends AbstractReflectionDao<AlertDestination> implements AlertDestinationDao, ApplicationContextAware {
    private ApplicationContext applicationContext;
    private AlertNotificationDao alertNotificationDao;

    public AlertDestinationDaoImpl() throws Exception {
        super(AlertDestination.class, "alertDestinations", false);
    }

    @Override
    protected String generateNodeName(AlertDestination t) {
        return ISO9075.encode(t.getName());
    }

    protected String getObjectNodeName(AlertDestination t) {
        return t.getName();
    }

    @Override
    public void save(AlertDestination alertDestination) throws DuplicateItemException, NotFoundException {
        // Notifications are reinstalled only after the save succeeds, so they pick up the stored
        // destination. Each failure is logged and the remaining notifications are still tried.
        super.save(alertDestination);
        //redeploy notifications referencing this destination
        for (AlertNotification alertNotification : getAlertNotificationDao().getReferencingAlertNotifications(alertDestination)) {
            try {
                getAlertNotificationDao().install(alertNotification);

            } catch (Exception e) {
                if (logger.isWarnEnabled()) logger.warn(String.format("Failed to reinstall AlertNotification <%s>", alertNotification), e);
            }
        }
    }

    @Override
    public void delete(String id) {
        try {
            // uninstall any notifications referencing this destination
            for (AlertNotification alertNotification : getAlertNotificationDao().getReferencingAlertNotifications(get(id))) {
                try {
                    getAlertNotificationDao().uninstall(alertNotification);
                } catch (Exception e1) {
                    if (logger.isWarnEnabled()) logger.warn(String.format("Failed to uninstall AlertNotification <%s>", alertNotification), e1);
                }
            }
        } catch (NotFoundException e) {
            if (logger.isWarnEnabled()) logger.warn(String.format("Failed to access AlertDestination <%s>", id), e);
        }
        super.delete(id);
    }

    /**
     * Synchronized so concurrent first calls share one lookup. The bean named alertNotificationDao
     * is resolved once and then reused.
     */
    public synchronized AlertNotificationDao getAlertNotificationDao() {
        if (alertNotificationDao == null) {
            alertNotificationDao = (AlertNotificationDao) applicationContext.getBean("alertNotificationDao");
        }
        return alertNotificationDao;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
