/*
 * Builds a vertical check box group whose boxes are filled in asynchronously, and writes the
 * user's choice back to the portlet. render returns the group at once. It then fetches an XSRF
 * token, sets it on the server service, requests the server groups and adds one box per group,
 * checking those whose ids the portlet definition already lists. saveConfiguration reads the
 * checked boxes back from the same groupBoxes field and joins their ids into the definition's
 * configuration map. If render has not run, an empty string is saved.
 */
package com.garletia.console.client.server;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.client.dashboard.portlet.AbstractGroupSupportDashboardPortlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.rpc.RemoteServerServiceAsync;

/**
 * Lets the user pick the server groups a portlet shows: one check box per group, the groups saved in the
 * portlet's configuration as "server.group.ids" (comma-separated ids; none checked means all servers).
 */
public class ServerGroupMultiSelectionField {

    public static final String SERVER_GROUP_IDS = "server.group.ids";

    private final RemoteServerServiceAsync serverService;
    private final AbstractGroupSupportDashboardPortlet portlet;
    /**
     * Set by render and null until then; saveConfiguration checks for null rather than assuming
     * render ran.
     */
    private CheckBoxGroup groupBoxes;

    public ServerGroupMultiSelectionField(RemoteServerServiceAsync serverService,
                                          AbstractGroupSupportDashboardPortlet portlet) {
        this.serverService = serverService;
        this.portlet = portlet;
    }

    public CheckBoxGroup render() {
        groupBoxes = new CheckBoxGroup() {
            @Override
            public void add(Field<?> field) {
                super.add(field);
                if (isRendered()) {
                    // the groups arrive after the field is shown, which lays out only the boxes it had
                    lc.add(field);
                    lc.layout();
                }
            }
        };
        groupBoxes.setFieldLabel("Server Groups");
        groupBoxes.setOrientation(Style.Orientation.VERTICAL);

        // Read once, before the remote call, and captured by the callback; a null list leaves
        // every box unchecked (see the check below).
        final List<String> selected = AbstractGroupSupportDashboardPortlet.getServerGroupIds(portlet.getPortletDefinition());
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) serverService).setRpcToken(xsrfToken);
                serverService.getServerGroups(false, new AsyncCallback<List<ServerGroup>>() {

                    public void onSuccess(List<ServerGroup> groups) {
                        for (ServerGroup group : groups) {
                            CheckBox box = new CheckBox();
                            box.setBoxLabel(group.getName());
                            box.setValueAttribute(group.getId());
                            // For example, with saved ids ["g1","g3"] and groups g1, g2, g3, the
                            // boxes of g1 and g3 start checked and g2's does not.
                            box.setValue(selected != null && selected.contains(group.getId()));
                            groupBoxes.add(box);
                        }
                        // The boxes are added after the group may already be placed, so the parent
                        // is laid out again to make room for them.
                        if (groupBoxes.getParent() instanceof LayoutContainer) {
                            ((LayoutContainer) groupBoxes.getParent()).layout(true);
                        }
                    }

                    public void onFailure(Throwable caught) {
                        // On failure no boxes are added; the group only shows the error, and a
                        // later save stores an empty id list.
                        groupBoxes.forceInvalid("The server groups could not be loaded: " + caught.getMessage());
                    }
                });
            }
        });
        return groupBoxes;
    }

    /** Stores the checked groups in the portlet's configuration. */
    public void saveConfiguration() {
        List<String> ids = new ArrayList<String>();
        if (groupBoxes != null) {
            // getValues yields only the checked boxes, and each value attribute is the group id
            // set when the box was made.
            for (CheckBox box : groupBoxes.getValues()) {
                ids.add(box.getValueAttribute());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            // A comma goes before every id but the first: g1 and g3 give "g1,g3", and no checked
            // box gives "", which is still stored.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        Map<String, String> configuration = portlet.getPortletDefinition().getConfiguration();
        if (configuration == null) {
            configuration = new HashMap<String, String>();
            portlet.getPortletDefinition().setConfiguration(configuration);
        }
        // Overwrites any earlier selection under the same key; other configuration entries are
        // left as they are.
        configuration.put(SERVER_GROUP_IDS, sb.toString());
    }
}
