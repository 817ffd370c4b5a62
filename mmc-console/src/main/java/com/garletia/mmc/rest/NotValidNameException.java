/*
 * Same shape as NotValidIdException but for names: it holds the rejected name and an optional
 * type, left null by the one-argument constructor, and passes no message to Exception.
 */
package com.garletia.mmc.rest;

public class NotValidNameException extends Exception {

    /**
     * Prefixes for server, cluster and application names, matching the *_NAME constants of
     * NotValidIdType.
     */
    public static enum NotValidNameType {
        SERVER_NAME("The server name: "),
        CLUSTER_NAME("The cluster name: "),
        APPLICATION_NAME("The application name: "),
        ;

        private String message;

        private NotValidNameType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private String name;
    private NotValidNameType type;

    private static final long serialVersionUID = 1L;

    public NotValidNameException(String name) {
        setName(name);
    }

    public NotValidNameException(String name, NotValidNameType type) {
        this.name = name;
        setType(type);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(NotValidNameType type) {
        this.type = type;
    }

    public NotValidNameType getType() {
        return type;
    }


}
