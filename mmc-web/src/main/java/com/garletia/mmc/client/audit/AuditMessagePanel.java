/*
 * Frames the audit view as a collapsible message list across the top and, below it, a card panel
 * that normally shows the AuditMessagePairPanel and temporarily shows a maximized payload or
 * property panel. The anonymous list subclass links the two children: choosing a summary resets
 * the pair panel, and the loaded holder is passed to showMessageHolder. Reset and clear calls go
 * to both children, while flow, server and status settings go only to the list.
 */
package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.CardPanel;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.client.rpc.RemoteMmcServiceAsync;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.List;

import org.mule.galaxy.web.client.ui.panel.AbstractShowableContainer;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

public class AuditMessagePanel extends AbstractShowableContainer {

    private final AuditMessageListPanel auditMessagesListPanel;
    private final AuditMessagePairPanel auditMessageHolderPanel;
    private final BorderLayout layout;

    private ContentPanel messageList;
    private CardPanel cardPanel;
    /**
     * Panel currently swapped in by setDetails; restoreDetails removes it.
     */
    private ContentPanel maximizedDetails;
    private ContentPanel details;
    /**
     * Records whether the list was expanded when a maximize began, so restoreDetails reopens it
     * only in that case.
     */
    private boolean messageListExpandedPreMaximize;
    private FlowConstants flowMessages = GWT.create(FlowConstants.class);

    public AuditMessagePanel(RemoteMmcServiceAsync mmcService, ErrorPanel errorPanel) {
        // Selecting a summary clears the detail view first, so when the message loads,
        // showMessageHolder appends to an empty grid rather than to the previous message's steps.
        this.auditMessagesListPanel = new AuditMessageListPanel(mmcService, errorPanel) {
            @Override
            protected void onAuditMessageSummarySelected(FlowId flowId, String id) {
                super.onAuditMessageSummarySelected(flowId, id);
                auditMessageHolderPanel.reset();
            }

            @Override
            protected void onAuditMessageLoaded(AuditMessageHolder messageHolder) {
                auditMessageHolderPanel.showMessageHolder(messageHolder);
            }
        };
        // The pair panel gets this panel back so its maximize icons can call setDetails and
        // restoreDetails.
        this.auditMessageHolderPanel = new AuditMessagePairPanel(this);

        layout = new BorderLayout();
        setLayout(layout);

        messageList = new ContentPanel();
        messageList.setHeadingHtml(flowMessages.messageList());
        messageList.setBorders(true);
        messageList.setBodyBorder(false);
        messageList.add(auditMessagesListPanel);
        messageList.setScrollMode(Style.Scroll.AUTO);

        // The list takes the north region, 300 pixels high, collapsible and resizable with a
        // splitter, and the details fill the center.
        BorderLayoutData listData = new BorderLayoutData(Style.LayoutRegion.NORTH, 300);
        listData.setMargins(new Margins(5, 2, 2, 2));
        listData.setCollapsible(true);
        listData.setSplit(true);
        add(messageList, listData);
        BorderLayoutData detailsData = new BorderLayoutData(Style.LayoutRegion.CENTER);
        detailsData.setMargins(new Margins(2));

        cardPanel = new CardPanel();
        add(cardPanel, detailsData);

        details = new ContentPanel();
        details.setLayout(new FitLayout());
        details.setHeadingHtml(flowMessages.messageDetails());
        details.setBorders(true);
        details.setBodyBorder(false);
        details.add(auditMessageHolderPanel);
        cardPanel.add(details);

        // The details card is shown first; setDetails and restoreDetails switch between it and a
        // maximized card.
        cardPanel.setActiveItem(details);
    }

    public void setMessageListExpanded(boolean expanded) {
        if (expanded) {
            messageList.expand();
        } else {
            messageList.collapse();
        }
    }

    public boolean isMessageListExpanded() {
        return messageList.isExpanded();
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        auditMessagesListPanel.showPage(params);
        this.auditMessageHolderPanel.showPage(params);
    }

    @Override
    public void hidePage() {
        super.hidePage();
        // Only the list is told the page is hidden; the pair panel keeps its widgets.
        auditMessagesListPanel.hidePage();
    }

    public void clear(FlowId flowId) {
        auditMessagesListPanel.clear(flowId);
        auditMessageHolderPanel.reset();
    }

    public void clearAll() {
        auditMessagesListPanel.clearAll();
        auditMessageHolderPanel.reset();
    }

    @Override
    public void reset() {
        // The list's flow ids are cleared before both children are reset.
        setFlowIds(null);
        auditMessagesListPanel.reset();
        auditMessageHolderPanel.reset();
    }

    public void setFlowIds(List<FlowId> flowIds) {
        auditMessagesListPanel.setFlowIds(flowIds);
    }

    public void setServerId(String id) {
        auditMessagesListPanel.setServerId(id);
    }

    /**
     * Adds the panel as a new card and shows it, then collapses the message list to give it more
     * height, recording whether the list was open so restoreDetails can put it back.
     */
    public void setDetails(ContentPanel cp) {
        cardPanel.add(cp);
        cardPanel.setActiveItem(cp);
        cardPanel.layout();

        maximizedDetails = cp;

        messageListExpandedPreMaximize = isMessageListExpanded();
        if (messageListExpandedPreMaximize) {
            setMessageListExpanded(false);
        }
    }

    /**
     * Shows the normal details card again, removes the card last passed to setDetails, and reopens
     * the list only if it was open before.
     */
    public void restoreDetails() {
        cardPanel.setActiveItem(details);
        cardPanel.remove(maximizedDetails);
        if (messageListExpandedPreMaximize) {
            setMessageListExpanded(true);
        }
    }

    /**
     * resume and pause only forward a status string to the list panel.
     */
    public void resume() {
        auditMessagesListPanel.setStatus("refresh");
    }

    public void pause() {
        auditMessagesListPanel.setStatus("paused");
    }

}
