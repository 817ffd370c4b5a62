/*
 * Builds the tabbed detail view for a service on a managed target. It starts from the tabs the
 * inherited info panel creates and appends an Audit tab only when the target type is STANDALONE.
 * It also supplies the service-specific pieces the parent asks for: a ServiceSummaryPanel for the
 * summary and a RoutersPanel where endpoints would otherwise go. The Flow it receives is cast to
 * Service throughout, so this panel assumes it only ever holds services.
 */
package com.garletia.mmc.client.flows.service;

import com.extjs.gxt.ui.client.widget.TabItem;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.mmc.Flow;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Service;
import com.garletia.mmc.client.flows.FlowMenuPanel;
import com.garletia.mmc.client.flows.flowconstruct.FlowConstructInfoPanel;
import com.garletia.mmc.client.flows.flowconstruct.FlowConstructSummaryPanel;
import com.garletia.mmc.client.flows.service.audit.AuditPanel;
import com.garletia.mmc.client.flows.service.endpoint.RoutersPanel;

import java.util.LinkedList;
import java.util.List;

public class ServiceInfoPanel extends FlowConstructInfoPanel {

    public static final String TOKEN = "service";

    public ServiceInfoPanel(FlowMenuPanel menuPanel) {
        super(menuPanel);
    }
    
    @Override
    protected List<TabItem> createTabItems() {
        // The inherited tabs are copied into a new list owned by this method, so appending the
        // audit tab leaves the superclass's list untouched.
        List<TabItem> tabItems = new LinkedList<TabItem>(super.createTabItems());

        // add audit panel, only on standalone targets
        if (MuleTargetId.TargetType.STANDALONE.equals(getMuleTargetId().getTargetType())) {
            tabItems.add(createAuditTabItem());
        }

        return tabItems;
    }

    protected FlowConstructSummaryPanel createSummaryPanel(FlowMenuPanel flowTabPanel, Flow flow) {
        return new ServiceSummaryPanel(flowTabPanel, (Service) flow);
    }

    protected Widget createEndpointsPanel(FlowMenuPanel flowTabPanel, Flow flow) {
        // Services use Routers instead of Endpoints
        return new RoutersPanel(flowTabPanel, flow);
    }

    /**
     * Wraps whatever createAuditPanel returns in an Audit tab; if that returns null, this returns
     * null instead of a tab.
     */
    protected final TabItem createAuditTabItem() {
        Widget auditPanel = createAuditPanel(getMenuPanel(), getMuleTargetId().getId(), getFlow());
        if (auditPanel != null) {
            return createTabItem("Audit", auditPanel, getFlowConstants().flows_Details_Audit_Tip());
        }
        return null;
    }

    protected Widget createAuditPanel(FlowMenuPanel flowTabPanel, String serverId, Flow flow) {
        return new AuditPanel(flowTabPanel, serverId, (Service)flow);
    }
    
    protected final Service getService() {
        return (Service)getFlow();
    }
}
