/*
 * Stores alert notifications through a reflection-based JCR DAO and keeps a live alert action
 * installed in the Spring application context for each one. Saving stores the node and then
 * installs it, deleting uninstalls it and then removes the node, and JCR initialization reinstalls
 * every stored notification, logging and skipping any that fail. Installing goes through
 * createAlertActionBuilder, which turns a notification's servers, severities, type and name
 * filters and destination into an AlertActionBuilder. createAlertAction looks up the named
 * destination and builds an email or SNMP action from string properties on the destination and the
 * notification. The context, destination DAO and alert manager come in through setters and are all
 * used during install.
 */
package com.garletia.console.alert;

import com.garletia.console.alert.builder.AlertAction;
import com.garletia.console.alert.builder.AlertActionBuilder;
import com.garletia.console.alert.builder.AlertFilter;
import com.garletia.console.alert.builder.EmailActionBuilder;
import com.garletia.console.alert.builder.PlaceHolderResolvingAlertFactory;
import com.garletia.console.alert.builder.SnmpActionBuilder;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.util.ISO9075;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AlertNotificationDaoImpl extends AbstractReflectionDao<AlertNotification>
        implements AlertNotificationDao, ApplicationContextAware {

    private ApplicationContext applicationContext;
    private AlertDestinationDao alertDestinationDao;
    private AlertManager alertManager;
    /**
     * The "to" property is split on this; "ops,dev" gives two recipients, and no spaces are
     * trimmed.
     */
    private static final String MULTI_RECIPIENTS_SEPARATOR = ",";

    public AlertNotificationDaoImpl() throws Exception {
        super(AlertNotification.class, "alertNotifications", false);
    }

    @Override
    protected String generateNodeName(AlertNotification t) {
        // ISO 9075 encoding lets names holding characters that are not valid in JCR names, such as
        // spaces, still form valid node names; getObjectNodeName returns the raw name instead.
        return ISO9075.encode(t.getName());
    }

    @Override
    protected String getObjectNodeName(AlertNotification t) {
        return t.getName();
    }

    @Override
    protected void doInitializeInJcrTransaction(Session session) throws RepositoryException, UnsupportedRepositoryOperationException {
        // The superclass initializes first so that listAll can read the stored nodes; each
        // notification is then reinstalled so its action exists again in the context.
        super.doInitializeInJcrTransaction(session);
        for (AlertNotification alertNotification : listAll()) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Installing <%s>", alertNotification));
                }
                install(alertNotification);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(String.format("Failed to install <%s>", alertNotification), e);
                }
            }
        }
    }

    @Override
    public void save(AlertNotification alertNotification) throws DuplicateItemException, NotFoundException {
        // The node is persisted before install, so if install fails the exception is wrapped
        // unchecked and the saved node stays.
        super.save(alertNotification);
        try {
            install(alertNotification);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete(String id) {
        try {
            // Uninstall needs the stored notification, so it runs before the node is removed; any
            // failure, including from get, is only logged and the node is deleted anyway.
            AlertNotification alertNotification = get(id);
            uninstall(alertNotification);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Failed to uninstall <%s>", id), e);
            }
        }

        super.delete(id);
    }

    @Override
    public List<AlertNotification> getReferencingAlertNotifications(AlertDestination alertDestination) {
        // Finds notifications by matching their "destination" property against the destination's
        // name.
        return find("destination", alertDestination.getName());
    }

    @Override
    public void install(AlertNotification alertNotification) throws Exception {
        // A fresh builder is made from the notification on every call, so the destination must
        // resolve or install throws.
        AlertActionBuilder alertActionBuilder = createAlertActionBuilder(alertNotification);
        alertActionBuilder.install(applicationContext);
    }

    @Override
    public void uninstall(AlertNotification alertNotification) throws Exception {
        // Uninstall also rebuilds the builder, including the action, so it throws
        // IllegalArgumentException when the destination can no longer be found.
        AlertActionBuilder alertActionBuilder = createAlertActionBuilder(alertNotification);
        alertActionBuilder.uninstall(applicationContext);
    }

    /**
     * Linear search by display name; an unknown name throws IllegalArgumentException rather than
     * returning null.
     */
    private final AlertSeverity getAlertSeverityFromName(String name) {
        for (AlertSeverity alertSeverity : AlertSeverity.values()) {
            if (name.equals(alertSeverity.getName())) {
                return alertSeverity;
            }
        }
        throw new IllegalArgumentException(String.format("Cannot find an AlertSeverity named <%s>", name));
    }

    /**
     * Searches the types the alert manager reports at the moment of the call, not a cached list.
     */
    private final AlertDefinitionType getAlertDefinitionTypeFromName(String name) {
        for (AlertDefinitionType alertDefinitionType : alertManager.getAlertDefinitionTypes()) {
            if (name.equals(alertDefinitionType.getName())) {
                return alertDefinitionType;
            }
        }
        throw new IllegalArgumentException(String.format("Cannot find an AlertSeverity named <%s>", name));
    }

    /**
     * Severities are resolved here, at install time, so an unknown severity name fails the whole
     * build; a null or empty severity list and a null server list leave those builder settings
     * untouched.
     */
    protected AlertActionBuilder createAlertActionBuilder(final AlertNotification alertNotification) {
        AlertActionBuilder builder = new AlertActionBuilder();
        builder.name(alertNotification.getName());
        if (alertNotification.getServers() != null) {
            builder.servers(alertNotification.getServers().toArray(new String[alertNotification.getServers().size()]));
        }
        if (alertNotification.getSeverities() != null && !alertNotification.getSeverities().isEmpty()) {
            List<String> alertSeverities = alertNotification.getSeverities();
            AlertSeverity[] severities = new AlertSeverity[alertSeverities.size()];
            for (int i = 0; i < alertSeverities.size(); i++)
                severities[i] = getAlertSeverityFromName(alertSeverities.get(i));
            builder.severity(severities);
        }
        // The filter closes over the notification and resolves type names again for every raised
        // alert, so an unknown type name throws from inside the filter rather than at install.
        builder.filter(new AlertFilter() {

            @Override
            public boolean processAlert(RaisedAlert alert) {
                // A null or empty type list accepts every type; otherwise the alert's type must
                // equal the id of one listed type. With types ["A","B"], an alert carrying B's id
                // passes, and one carrying any other id is rejected.
                if (alertNotification.getAlertTypes() != null) {
                    List<String> alertTypes = alertNotification.getAlertTypes();
                    boolean typeMatched = false;
                    for (String alertType : alertTypes) {
                        AlertDefinitionType type = getAlertDefinitionTypeFromName(alertType);
                        if (type != null && type.getId().equals(alert.getType())) {
                            typeMatched = true;
                            break;
                        }
                    }
                    if (!typeMatched && !alertTypes.isEmpty()) {
                        return false;
                    }
                }
                // Names are checked the same way but compared as raw strings with the alert's
                // name, skipping null entries; the alert is accepted only if both checks pass.
                if (alertNotification.getAlertNames() != null) {
                    List<String> alertNames = alertNotification.getAlertNames();
                    boolean nameMatched = false;
                    for (String alertName : alertNames) {
                        if (alertName != null && alertName.equals(alert.getName())) {
                            nameMatched = true;
                            break;
                        }
                    }
                    if (!nameMatched && !alertNames.isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The action is built eagerly, so a missing destination or a bad property fails the whole
        // builder.
        builder.doAction(createAlertAction(alertNotification));
        return builder;
    }

    protected AlertAction createAlertAction(AlertNotification alertNotification) {
        // Only the first destination with the matching name is used.
        List<AlertDestination> destinations = alertDestinationDao.find("name", alertNotification.getDestination());
        if (destinations.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot find destination <%s>", alertNotification.getDestination()));
        }
        AlertDestination alertDestination = destinations.get(0);
        AlertAction alertAction;
        // Transport settings (server, port, addresses, version, credentials) come from the
        // destination, and message content (from, to, subject, body, value) comes from the
        // notification.
        switch (alertNotification.getDestinationType()) {
            case Email:
                // "port" must parse as an int, or a NumberFormatException propagates to the
                // caller.
                EmailActionBuilder emailActionBuilder = new EmailActionBuilder()
                        .from(extractProperty(alertNotification, "from"))
                        .to(extractToProperty(alertNotification))
                        .server(extractProperty(alertDestination, "server"))
                        .port(Integer.parseInt(extractProperty(alertDestination, "port")));
                // parseBoolean yields false for a missing value or for anything other than "true"
                // in any case, so each flag stays off unless it is set explicitly.
                if (Boolean.parseBoolean(extractProperty(alertDestination, "useSMTPS"))) {
                    emailActionBuilder.useSMTPS();
                }
                if (Boolean.parseBoolean(extractProperty(alertDestination, "useStartTLS"))) {
                    emailActionBuilder.useStartTLS();
                }
                emailActionBuilder.subject(new PlaceHolderResolvingAlertFactory(extractProperty(alertNotification, "subject")));
                emailActionBuilder.body(new PlaceHolderResolvingAlertFactory(extractProperty(alertNotification, "body")));
                // The username and password are read only when "secured" is true.
                if (Boolean.parseBoolean(extractProperty(alertDestination, "secured"))) {
                    emailActionBuilder.username(extractProperty(alertDestination, "username"))
                            .password(extractProperty(alertDestination, "password"));
                }
                alertAction = emailActionBuilder.build();
                break;
            case SNMP:
                try {
                    SnmpActionBuilder snmpActionBuilder = new SnmpActionBuilder()
                            .oid(extractProperty(alertDestination, "oid"))
                            .localAddress(extractProperty(alertDestination, "localAddress"))                            
                            .targetAddress(extractProperty(alertDestination, "targetAddress"))
                            .value(new PlaceHolderResolvingAlertFactory(extractProperty(alertNotification, "value")));                         
                    // Only the exact string "3" adds the user name and both passphrases; any other
                    // value, including null, leaves the builder's default version.
                    String version = extractProperty(alertDestination, "version");
                    if ("3".equals(version)) {
                    	snmpActionBuilder.version3();
                        snmpActionBuilder.userName(extractProperty(alertDestination, "userName"));
                        snmpActionBuilder.authenticationPassword(extractProperty(alertDestination, "authenticationPassword"));                    	
                        snmpActionBuilder.privacyPassphrase(extractProperty(alertDestination, "privacyPassphrase"));
                    }
                    alertAction = snmpActionBuilder.build();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            default:
                throw new IllegalArgumentException(String.format("<%s> is not valid type", alertNotification.getDestinationType()));
        }
        return alertAction;
    }

    protected final String extractProperty(AlertNotification alertNotification, String property) {
        return extractProperty(alertNotification.getProperties(), property);
    }

    protected final String extractProperty(AlertDestination alertDestination, String property) {
        return extractProperty(alertDestination.getProperties(), property);
    }

    /**
     * A plain map lookup: a missing key yields null, which callers hand on to the builders
     * unchanged.
     */
    protected final String extractProperty(Map<String, String> properties, String property) {
        return properties.get(property);
    }

    /**
     * The property must be present. "ops, dev" gives "ops" and " dev" with the space kept, and a
     * value without a comma gives a one-element array.
     */
    protected final String[] extractToProperty(AlertNotification alertNotification) {
        String property = extractProperty(alertNotification, "to");
        List<String> recipients = new LinkedList<String>();
        if (property.contains(MULTI_RECIPIENTS_SEPARATOR)) {
            for (String recipient : property.split(MULTI_RECIPIENTS_SEPARATOR)) {
                recipients.add(recipient);
            }
        } else {
            recipients.add(property);
        }
        return recipients.toArray(new String[recipients.size()]);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // This context is where every alert action is installed and uninstalled.
        this.applicationContext = applicationContext;
    }

    public void setAlertDestinationDao(AlertDestinationDao alertDestinationDao) {
        this.alertDestinationDao = alertDestinationDao;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

}
