/*
 * Sends one plain-text email per alert using the settings held by its EmailActionBuilder. Each
 * call builds a fresh mail session and transport. It adds the fixed addresses and the emails of
 * users in the configured groups, then connects, sends to all recipients and closes. The
 * application context must be set before doAction, because user groups are resolved through the
 * "userManager" bean at send time.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class EmailAction implements AlertAction, ApplicationContextAware {

    private static final String MULTIPLE_FROM_SEPARATOR = ",";
    
    private final EmailActionBuilder builder;
    private ApplicationContext context;

    public EmailAction(EmailActionBuilder emailActionBuilder) {
        this.builder = emailActionBuilder;
    }

    @Override
    public void initialize() throws Exception {
    }
    
    @Override
    public void doAction(RaisedAlert alert) throws Exception {
        Properties props = new Properties();
        
        String protocol = "smtp";
        
        // SMTPS switches the transport protocol to "smtps" and enables its authentication
        // property. When neither flag is set, plain "smtp" is used with no auth property.
        if (builder.smtps) {
            props.setProperty("mail.smtps.auth", "true");
            protocol = "smtps";
        } 
        
        // STARTTLS keeps the "smtp" protocol but turns on authentication and the STARTTLS upgrade.
        if (builder.starttls) {
        	props.setProperty("mail.smtp.auth", "true");
        	props.setProperty("mail.smtp.starttls.enable", "true");
        }

        // No authenticator is given; credentials are passed directly to connect below.
        Session mailSession = Session.getInstance(props,null);
        Transport transport = mailSession.getTransport(protocol);

        MimeMessage message = new MimeMessage(mailSession);
        message.setSubject(getSubject(alert));
        
        message.setContent(getMessageBody(alert), "text/plain");

        if (builder.from != null) {
        	message.setFrom(new InternetAddress(builder.from));
        }
        
        if (builder.toAddresses != null) {
            for (String addr : builder.toAddresses) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(addr));
            }
        }
        
        // Users without an email are skipped; every other group member becomes a TO recipient
        // alongside the fixed addresses.
        for (User user : getUsers()) {
            if (user.getEmail() != null) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(user.getEmail()));
            }
        }
        
        // The server name is trimmed of surrounding whitespace; port, username and password are
        // used as configured in the builder.
        transport.connect(builder.server.trim(), builder.port, builder.username, builder.password);
        
        transport.sendMessage(message, message.getAllRecipients());
        
        transport.close();        
    }

    @SuppressWarnings("unchecked")
    private Collection<User> getUsers() {
        String[] groups = builder.userGroups;
        
        // A HashSet merges users that compare equal, so a member of several groups is collected
        // once.
        Set<User> users = new HashSet<User>();
        
        UserManager userManager = (UserManager) context.getBean("userManager");
        
        if (groups != null) {
            for (String group : groups) {
                Collection<User> usersForGroup = userManager.getUsersForGroup(group);
                users.addAll(usersForGroup);
            }
        }
        return users;
    }

    protected String getMessageBody(RaisedAlert alert) {
        // The factory result is turned into text with toString. Without a body factory the alert
        // summary is used.
        if (builder.body != null) {
            return builder.body.build(alert).toString();
        } else {
            return alert.getSummary();
        }
    }

    protected String getSubject(RaisedAlert alert) {
        // Falls back to the alert summary like the body, so with neither factory set the subject
        // and body are identical.
        if (builder.subject != null) {
            return builder.subject.build(alert).toString();
        } else {
            return alert.getSummary();
        }
        
    }
    
    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void destroy() throws Exception {
        
    }
}
