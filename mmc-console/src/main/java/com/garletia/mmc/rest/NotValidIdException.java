/*
 * Checked exception carrying the rejected id and, optionally, a type naming what kind of id or
 * name it was. No message is passed to Exception, so getMessage returns null and callers build
 * text from the type's prefix and the id.
 */
package com.garletia.mmc.rest;

public class NotValidIdException extends Exception {

    /**
     * Each constant holds a prefix such as "The server id: " to place before the offending value.
     */
    public static enum NotValidIdType {
        SERVER_ID("The server id: "),
        CLUSTER_ID("The cluster id: "),
        APPLICATION_ID("The application id: "),
        SERVER_NAME("The server name: "),
        CLUSTER_NAME("The cluster name: "),
        APPLICATION_NAME("The application name: "),
        ;

        private String message;

        private NotValidIdType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

    }

    private String id;
    private NotValidIdType type;

    private static final long serialVersionUID = 1L;

    public NotValidIdException(String id) {
        this.id = id;
    }

    public NotValidIdException(String id, NotValidIdType type) {
        this.id = id;
        setType(type);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(NotValidIdType type) {
        this.type = type;
    }

    public NotValidIdType getType() {
        return type;
    }
}
