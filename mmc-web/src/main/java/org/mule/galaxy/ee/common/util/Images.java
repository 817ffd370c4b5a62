/*
 * Holds image path constants for the UI and extends the base Images class, so callers reach the
 * inherited constants and these through one type. The paths are relative strings grouped by area:
 * server tree, status lights, server memory info, dashboard, deployment reconciliation and run
 * state.
 */
package org.mule.galaxy.ee.common.util;

public class Images extends org.mule.galaxy.web.client.ui.util.Images {

    // servers
    public static final String SERVER_GROUP = "images/tree/server-group.gif";
    public static final String SERVER = "images/tree/server.gif";
    public static final String SERVER_COLLECTION = "images/tree/server-collection.gif";

    /**
     * Status light icons; STATUS_RED_BLINK is a separate file from STATUS_RED, and IN_PROGRESS is
     * a 14x14 loading graphic at the images root rather than under images/etc.
     */
    public static final String STATUS_GREEN = "images/etc/icon-status-green.gif";
    public static final String STATUS_BLACK = "images/etc/icon-status-black.gif";
    public static final String STATUS_RED = "images/etc/icon-status-red.gif";
    public static final String STATUS_RED_BLINK = "images/etc/icon-status-red-blink.gif";
    public static final String STATUS_YELLOW = "images/etc/icon-status-yellow.gif";
    public static final String IN_PROGRESS = "images/loading-14x14.gif";

    // server info
    public static final String MEMORY_NON_HEAP = "images/icons/brick.gif";
    /**
     * MEMORY_NON_HEAP above and MEMORY_TOTAL below both point at brick.gif, so those two render
     * with the same icon.
     */
    public static final String MEMORY_HEAP = "images/icons/package_green.gif";
    public static final String MEMORY_TOTAL = "images/icons/brick.gif";
    public static final String LOADING_INDICATOR = "images/icons/portlet_loading.gif";

    // dashboard
    public static final String DASH_SERVER_ICON = "images/dashboard/server-icon.png";
    public static final String DASH_DEPLOYMENT_ICON = "images/dashboard/deployment-icon.png";
    public static final String DASH_ALERT_ICON = "images/dashboard/alert-icon.png";
    public static final String DASH_USERS_ICON = "images/dashboard/users-icon.png";
    public static final String DASH_HELP = "images/dashboard/help-icon.png";

    /**
     * Reconciled and unreconciled deployments differ only by the green or yellow image file.
     */
    public static final String DEPLOYMENT_RECONCILED = "images/etc/deployment-green.gif";
    public static final String DEPLOYMENT_UNRECONCILED = "images/etc/deployment-yellow.gif";

    /**
     * Run-state icons are PNGs, unlike the GIF status lights above.
     */
    public static final String STATUS_STARTED = "images/etc/status-started.png";
    public static final String STATUS_STOPPED = "images/etc/status-stopped.png";
    public static final String STATUS_PAUSED = "images/etc/status-paused.png";

}
