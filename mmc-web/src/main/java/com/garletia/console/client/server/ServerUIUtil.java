package com.garletia.console.client.server;

import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.google.gwt.user.client.ui.Image;
import com.garletia.mmc.Server;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.util.Images;

/**
 * Status helpers of the server screens: a server is up when its last health check said "ok".
 */
public final class ServerUIUtil {

    public static final String STATUS_OK = "ok";

    private ServerUIUtil() {
    }

    /**
     * A null health counts as down. The match is case-sensitive, so only the exact "ok" counts as
     * up.
     */
    public static boolean isLastStatusOk(ServerHealth health) {
        return health != null && STATUS_OK.equals(health.getLastStatus());
    }

    public static boolean serverStatusOk(Server server) {
        return server != null && isLastStatusOk(server.getHealth());
    }

    /** The destinations that are not clusters. */
    public static List<ServerTypeDestination> removeClusters(List<ServerTypeDestination> destinations) {
        List<ServerTypeDestination> result = new ArrayList<ServerTypeDestination>();
        for (ServerTypeDestination d : destinations) {
            if (!d.isCluster()) {
                result.add(d);
            }
        }
        return result;
    }

    /** A green light for a server that is up, red for one that is down; the tool tip tells when it was last seen. */
    public static WidgetComponent renderServerStatus(Server server) {
        boolean ok = serverStatusOk(server);
        String tip = ok ? "Up" : "Down";
        // server must not be null here. Unlike serverStatusOk, this dereferences it directly.
        ServerHealth health = server.getHealth();
        if (health != null && health.getLastSeenPrettyString() != null) {
            tip += " (last seen " + health.getLastSeenPrettyString() + ")";
        }
        return statusIcon(ok ? Images.STATUS_GREEN : Images.STATUS_RED, tip);
    }

    /**
     * The state of a deployment: in progress, failed, undeployed, or deployed (green when the servers run what
     * the deployment holds, yellow when they differ).
     */
    public static WidgetComponent renderDeploymentStatus(Deployment deployment) {
        DeploymentStatus status = deployment.getStatus();
        String image;
        // The status checks come before the reconciliation check. A deployment that is deleting,
        // failed or undeployed shows that state whatever isReconciled says.
        if (status == DeploymentStatus.IN_PROGRESS || status == DeploymentStatus.DELETING) {
            image = Images.IN_PROGRESS;
        } else if (status == DeploymentStatus.FAILED) {
            image = Images.STATUS_RED;
        } else if (status == null || status == DeploymentStatus.UNDEPLOYED) {
            image = Images.STATUS_BLACK;
        } else {
            image = deployment.isReconciled() ? Images.DEPLOYMENT_RECONCILED : Images.DEPLOYMENT_UNRECONCILED;
        }
        // A null status gets "Unknown" rather than the deployment's own status text.
        return statusIcon(image, status == null ? "Unknown" : deployment.getStatusText());
    }

    static WidgetComponent statusIcon(String url, String toolTip) {
        WidgetComponent component = new WidgetComponent(new Image(url));
        component.setToolTip(toolTip);
        return component;
    }
}
