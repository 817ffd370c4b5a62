/*
 * Holds the mail settings for an EmailAction, set through chained calls. build checks for a
 * server, a sender and at least one recipient source, then passes the builder itself to the
 * action. The action reads these fields each time it sends, so changes made after build still take
 * effect.
 */
package com.garletia.console.alert.builder;

public class EmailActionBuilder {
    protected String[] userGroups;
    protected String[] toAddresses;
    protected String from;
    protected String server;
    protected String username;
    protected String password;
    /**
     * Stays 0 unless port is called.
     */
    protected int port;
    protected boolean smtps;
    protected boolean starttls;
    protected AlertFactory<? extends Object> subject;
    protected AlertFactory<? extends Object> body;

    /**
     * SMTPS and STARTTLS are exclusive: each setter clears the other flag, so the last call wins.
     */
    public EmailActionBuilder useSMTPS() {
    	smtps = true;
    	starttls = false;
        return this;
    }
    
    public EmailActionBuilder useStartTLS() {
    	starttls = true;
    	smtps = false;
    	return this;
    }

    public EmailActionBuilder toUserGroup(String...userGroups) {
        this.userGroups = userGroups;
        return this;
    }

    public EmailActionBuilder to(String...addresses) {
        this.toAddresses = addresses;
        return this;
    }
    
    public EmailActionBuilder password(String password) {
        this.password = password;
        return this;
    }

    public EmailActionBuilder from(String from) {
        this.from = from;
        return this;
    }

    public EmailActionBuilder server(String server) {
        this.server = server;
        return this;
    }

    public EmailActionBuilder port(int port) {
        this.port = port;
        return this;
    }

    public EmailActionBuilder username(String username) {
        this.username = username;
        return this;
    }

    public EmailActionBuilder subject(AlertFactory<? extends Object> subject) {
        this.subject = subject;
        return this;
    }
    
    public EmailActionBuilder body(AlertFactory<? extends Object> body) {
        this.body = body;
        return this;
    }

    public EmailAction build() {
        if (server == null) throw new IllegalArgumentException("SMTP server cannot be null.");
        
        if (from == null) throw new IllegalArgumentException("A 'from' email address must be specified.");
        
        // Only null is rejected; an empty address array or group array passes this check.
        if (toAddresses == null && userGroups == null) {
            throw new IllegalArgumentException("Either a to address or a user group must be specified.");
        }

        return new EmailAction(this);
    }


}
