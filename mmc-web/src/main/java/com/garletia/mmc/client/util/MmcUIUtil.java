/*
 * Builds the icon widgets and HTML messages that the Mule screens show. Each render method maps a
 * status value to an image URL and hands it, with a tool tip, to statusIcon, which wraps it in a
 * WidgetComponent. When a render method does not list a status value, it shows the black status
 * image. updateFlowStatus changes an icon made by renderFlowStatus in place. The deployment
 * helpers walk a result nested by deployment, server and application: one checks whether any
 * failure is present, and the other lists each failure as an HTML-encoded line. The message helper
 * gives the exception text for every message.
 */
package com.garletia.mmc.client.util;

import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.google.gwt.user.client.ui.Image;
import com.garletia.mmc.Application;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowStatus;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.client.ui.Images;

import java.util.Map;

/**
 * Status icons and result messages of the Mule screens (flows, endpoints, applications, clusters, deployments).
 */
public final class MmcUIUtil {

    /**
     * Holds only static helpers, and the private constructor keeps the class from being
     * instantiated.
     */
    private MmcUIUtil() {
    }

    public static String getFavoriteImage(boolean favorite) {
        return favorite ? Images.FAVE_IMAGE : Images.FAVE_IMAGE_OFF;
    }

    /**
     * Uses the same image mapping and tool tip text as updateFlowStatus, so an icon made here can
     * later be updated by it.
     */
    public static WidgetComponent renderFlowStatus(Flow flow) {
        return statusIcon(flowStatusImage(flow.getStatus()), statusText(flow.getStatus()));
    }

    /** Shows the flow's current status in an icon made by {@link #renderFlowStatus(Flow)}. */
    public static void updateFlowStatus(Flow flow, WidgetComponent status) {
        ((Image) status.getWidget()).setUrl(flowStatusImage(flow.getStatus()));
        // The tool tip is reset along with the URL so that it names the new status, for example
        // "Unknown" when the status is null.
        status.setToolTip(statusText(flow.getStatus()));
    }

    /**
     * STOPPING counts as in progress. A null status, or any value not listed, falls through to the
     * black image.
     */
    private static String flowStatusImage(FlowStatus status) {
        if (status == FlowStatus.RUNNING) {
            return Images.STATUS_STARTED;
        } else if (status == FlowStatus.PAUSED) {
            return Images.STATUS_PAUSED;
        } else if (status == FlowStatus.STOPPING) {
            return Images.IN_PROGRESS;
        } else if (status == FlowStatus.STOPPED) {
            return Images.STATUS_STOPPED;
        }
        return Images.STATUS_BLACK;
    }

    /** An endpoint is "started" or "stopped" (as its agent reports it). */
    public static WidgetComponent renderEndpointStatus(Endpoint endpoint) {
        String status = endpoint.getStatus();
        // Black stays for any status string other than exactly "started" or "stopped", including
        // null, because the match is case-sensitive.
        String image = Images.STATUS_BLACK;
        if ("started".equals(status)) {
            image = Images.STATUS_STARTED;
        } else if ("stopped".equals(status)) {
            image = Images.STATUS_STOPPED;
        }
        // The tool tip capitalizes the reported text, so "started" becomes "Started", and a null
        // status becomes "Unknown".
        return statusIcon(image, status == null ? "Unknown" : Format.capitalize(status));
    }

    public static WidgetComponent renderApplicationStatus(Application application) {
        Application.Status status = application.getStatus();
        String image = Images.STATUS_BLACK;
        if (status == Application.Status.STARTED) {
            image = Images.STATUS_STARTED;
        } else if (status == Application.Status.INITIALISED) {
            image = Images.STATUS_PAUSED;
        } else if (status == Application.Status.STOPPED || status == Application.Status.DISPOSED) {
            image = Images.STATUS_STOPPED;
        }
        // The enum name is lower-cased and then capitalized, so STARTED gives "Started".
        return statusIcon(image, status == null ? "Unknown" : Format.capitalize(status.name().toLowerCase()));
    }

    public static WidgetComponent renderClusterStatus(ClusterData cluster) {
        ClusterData.ClusterStatus status = cluster.getClusterStatus();
        String image = Images.STATUS_BLACK;
        if (status == ClusterData.ClusterStatus.OK) {
            image = Images.STATUS_GREEN;
        } else if (status == ClusterData.ClusterStatus.WARN) {
            image = Images.STATUS_YELLOW;
        } else if (status == ClusterData.ClusterStatus.ERROR) {
            image = Images.STATUS_RED;
        } else if (status == ClusterData.ClusterStatus.STARTING
                   || status == ClusterData.ClusterStatus.WAITING_FOR_RESTART) {
            image = Images.IN_PROGRESS;
        }
        // The tool tip comes from the cluster's getStatus, not from the enum that chose the image.
        return statusIcon(image, cluster.getStatus());
    }

    /** The status of a server or cluster in the server list. */
    public static WidgetComponent renderDestinationStatus(MuleServerTypeDestination destination) {
        MuleServerTypeDestination.DestinationStatus status = destination.getStatus();
        String image = Images.STATUS_BLACK;
        if (status == MuleServerTypeDestination.DestinationStatus.OK) {
            image = Images.STATUS_GREEN;
        } else if (status == MuleServerTypeDestination.DestinationStatus.WARN) {
            image = Images.STATUS_YELLOW;
        } else if (status == MuleServerTypeDestination.DestinationStatus.ERROR) {
            image = Images.STATUS_RED;
        } else if (status == MuleServerTypeDestination.DestinationStatus.INPROGRESS) {
            image = Images.IN_PROGRESS;
        }
        // The display text is preferred. Without it, String.valueOf gives the enum's string form,
        // or the text "null" when the status is null.
        String tip = destination.getStatusForDisplay();
        return statusIcon(image, tip == null ? String.valueOf(status) : tip);
    }

    /**
     * The result of a deploy action is, by deployment, by server, the applications with their failure (none when
     * the application succeeded): it succeeded when no application failed anywhere.
     */
    public static boolean isDeploymentSuccessful(Map<String, Map<String, Map<String, Exception>>> result) {
        // A null result counts as success, and null inner maps are skipped the same way, so only a
        // non-null exception makes the deployment fail.
        if (result == null) {
            return true;
        }
        for (Map<String, Map<String, Exception>> byServer : result.values()) {
            if (byServer == null) {
                continue;
            }
            for (Map<String, Exception> byApplication : byServer.values()) {
                if (byApplication == null) {
                    continue;
                }
                // The first non-null exception ends the search, because a null value stands for an
                // application that succeeded.
                for (Exception failure : byApplication.values()) {
                    if (failure != null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** One HTML line for each application that failed, naming its server. */
    public static String getDeploymentExceptionMessage(Map<String, Map<String, Map<String, Exception>>> result) {
        // The heading is always written, so a result with no failures gives just "The deployment
        // failed:".
        StringBuilder sb = new StringBuilder("The deployment failed:");
        for (Map<String, Map<String, Exception>> byServer : result.values()) {
            if (byServer == null) {
                continue;
            }
            // Server entries are walked with their keys here, unlike in isDeploymentSuccessful,
            // because each line names the server.
            for (Map.Entry<String, Map<String, Exception>> server : byServer.entrySet()) {
                if (server.getValue() == null) {
                    continue;
                }
                for (Map.Entry<String, Exception> application : server.getValue().entrySet()) {
                    if (application.getValue() == null) {
                        continue;
                    }
                    // Names and messages are HTML-encoded so that angle brackets show as text. For
                    // example, application a failing on server s1 with message m adds "<br/>a on
                    // s1: m".
                    sb.append("<br/>").append(Format.htmlEncode(application.getKey()))
                      .append(" on ").append(Format.htmlEncode(server.getKey()))
                      .append(": ").append(Format.htmlEncode(message(application.getValue())));
                }
            }
        }
        return sb.toString();
    }

    /**
     * An HTML message for the items a bulk action failed on.
     *
     * @param action what was being done, e.g. "unregistering"
     * @param itemMessage the message for one item, {0} standing for the item's name
     * @param items the names of the items acted on, by id
     * @param errors the failures, by item id
     */
    public static String getBulkItemExceptionMessage(String action, String itemMessage, Map<String, String> items,
                                                     Map<String, Exception> errors) {
        // The action text is encoded too. One line follows for each entry of errors, in that map's
        // iteration order.
        StringBuilder sb = new StringBuilder("Errors while ").append(Format.htmlEncode(action)).append(':');
        for (Map.Entry<String, Exception> error : errors.entrySet()) {
            // An id that has no name in items falls back to the id itself, so {0} is still filled:
            // itemMessage "Server {0}" with id "42" and no name gives "Server 42".
            String name = items.get(error.getKey());
            sb.append("<br/>")
              .append(Format.htmlEncode(Format.substitute(itemMessage, name == null ? error.getKey() : name)))
              .append(": ").append(Format.htmlEncode(message(error.getValue())));
        }
        return sb.toString();
    }

    /**
     * A null exception, or one with no message, still yields readable text: "unknown error" or the
     * exception's class name.
     */
    private static String message(Exception e) {
        if (e == null) {
            return "unknown error";
        }
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }

    private static String statusText(FlowStatus status) {
        // Null becomes "Unknown", the same text the other render methods use for a missing status.
        return status == null ? "Unknown" : status.toString();
    }

    private static WidgetComponent statusIcon(String url, String toolTip) {
        // updateFlowStatus relies on getWidget returning this Image so that it can change the URL
        // later.
        WidgetComponent component = new WidgetComponent(new Image(url));
        component.setToolTip(toolTip);
        return component;
    }
}
