package com.garletia.mmc.client.applications.deployment;

import com.extjs.gxt.ui.client.util.Format;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.DeploymentConstants;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * Messages added after a deployment action.
 */
public final class MessageResolvers {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MessageResolvers() {
    }

    /**
     * A deployment to a server group that has no servers deploys nothing there: tells the user about each such
     * group among the deployment's targets.
     */
    public static void addEmptyServerGroupMessage(final RemoteMmcServiceAsync mmcService, final List<String> targetIds,
                                                  final ErrorPanel errorPanel, final DeploymentConstants constants) {
        // A fresh XSRF token is set on the service proxy before the call.
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) mmcService).setRpcToken(xsrfToken);
                mmcService.getEmptyServerGroups(new AsyncCallback<List<ServerGroup>>() {

                    public void onSuccess(List<ServerGroup> groups) {
                        for (ServerGroup group : groups) {
                            // The server returns every empty group. Only the groups this
                            // deployment targeted are reported, matched by id.
                            if (targetIds.contains(group.getId())) {
                                // The group name is HTML-encoded so it appears as text in the
                                // panel.
                                errorPanel.addMessage(constants.emptyGroupMessage() + " "
                                                      + Format.htmlEncode(group.getName()));
                            }
                        }
                    }

                    public void onFailure(Throwable caught) {
                        // the deployment itself succeeded: nothing more to tell
                    }
                });
            }
        });
    }
}
