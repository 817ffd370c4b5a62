/*
 * Defines the console's permission names as string constants, each equal to its field name, and
 * ALL, a read-only list of every one of them in declaration order.
 */
package com.garletia.console;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Permissions of the console's own resources: servers, their files and threads, server groups
 * and alerts (installed by {@link ConsolePlugin}).
 */
public final class Permissions
{
    public static final String SERVER_VIEW = "SERVER_VIEW";
    public static final String SERVER_MODIFY = "SERVER_MODIFY";
    public static final String SERVER_REGISTER = "SERVER_REGISTER";
    public static final String SERVER_UNREGISTER = "SERVER_UNREGISTER";
    public static final String SERVER_RESTART = "SERVER_RESTART";
    public static final String SERVER_FILES_MODIFY = "SERVER_FILES_MODIFY";
    public static final String SERVER_FILES_DELETE = "SERVER_FILES_DELETE";
    public static final String SERVER_FILES_VIEW = "SERVER_FILES_VIEW";
    public static final String SERVER_THREADS_KILL = "SERVER_THREADS_KILL";
    public static final String SERVER_THREADS_VIEW = "SERVER_THREADS_VIEW";
    public static final String MANAGE_SERVER_GROUPS = "MANAGE_SERVER_GROUPS";
    public static final String VIEW_ALERTS = "VIEW_ALERTS";
    public static final String MANAGE_ALERT_DEFINITIONS = "MANAGE_ALERT_DEFINITIONS";
    public static final String MANAGE_ALERT_DESTINATIONS = "MANAGE_ALERT_DESTINATIONS";
    /**
     * ALL lists the constants by hand, so a permission added here is missing from ALL unless it is
     * also added there. ALL itself is unmodifiable: add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final String MANAGE_ALERT_NOTIFICATIONS = "MANAGE_ALERT_NOTIFICATIONS";

    /**
     * Contains all permissions.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(SERVER_VIEW, SERVER_MODIFY,
            SERVER_REGISTER, SERVER_UNREGISTER, SERVER_RESTART, SERVER_FILES_MODIFY, SERVER_FILES_DELETE,
            SERVER_FILES_VIEW, SERVER_THREADS_KILL, SERVER_THREADS_VIEW, MANAGE_SERVER_GROUPS, VIEW_ALERTS,
            MANAGE_ALERT_DEFINITIONS, MANAGE_ALERT_DESTINATIONS, MANAGE_ALERT_NOTIFICATIONS));

    /**
     * Private so that the class, which holds only constants, is never instantiated.
     */
    private Permissions()
    {
    }
}
