/*
 * Declares the localized labels, tooltips, column headings, button captions and error texts for
 * the flow monitoring and auditing screens. GWT Constants binds each method to the properties key
 * of the same name and returns that key's string for the current locale. Renaming a method
 * therefore requires renaming its key in every locale file.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface FlowConstants extends Constants {

    /**
     * Keys with the flow_ or flows_ prefix use underscores to group strings by screen area, for
     * example flows_Details_Audit_ for the audit part of the details view; the method name must
     * still match the properties key exactly.
     */
    String flow_TabTip();

    String flow_ControlBtn();

    String flow_ResetStatisticsBtn();

    String flows_Details_Summary_Tip();

    String flows_Details_Endpoints_Tip();

    String flows_Details_Audit_Tip();

    String flows_ControlServerBtn();

    String flows_AuditBtn();

    String flows_ClearStatsBtn();

    String flows_AuditCol();

    String flows_AvgExecTimeCol();

    String flows_AvgQueueSizeCol();

    String flows_Details_AuditBtn();

    String flows_Details_Audit_ClearBtn();

    String flows_Details_Audit_DateCol();

    String flows_Details_Audit_InPayloadCol();

    String flows_Details_Audit_OutPayloadCol();

    String flows_Details_Audit_PauseBtn();

    String flows_Details_Audit_StartBtn();

    String flows_Details_Audit_StopBtn();

    String flows_Details_Audit_TimeCol();

    String flows_Details_Audit_TypeCol();

    String flows_Details_ClearStatsBtn();

    String flows_Details_Config_Tip();

    String flows_Details_ControlServerBtn();

    String flows_Details_Endpoints_ControlEndpointBtn();

    String flows_Details_Endpoints_AddressCol();

    String flows_Details_Endpoints_ConnectorCol();

    String flows_Details_Endpoints_FilteredCol();

    String flows_Details_Endpoints_RoutedCol();

    String flows_Details_Endpoints_StatusCol();

    String flows_Details_Endpoints_SynchronousCol();

    String flows_Details_Endpoints_TransportCol();

    String flows_Details_Endpoints_TxCol();

    String flows_Details_Endpoints_TypeCol();

    String flows_Details_Endpoints_ResetCol();

    String flows_EventsProcessedCol();

    String flows_HelpLink();

    String flows_ModelCol();

    String flows_NameCol();

    String flows_QueuedEventsCol();

    String flows_ServerCol();

    String flows_TabSearch();

    String flows_TabTip();

    String audit_TabTip();

    String flows_Tip();

    /**
     * Labels for the ways flows can be browsed, and the loading messages shown while each of those
     * lists is fetched.
     */
    String byServer();

    String byServerGroup();

    String favoriteFlows();

    String search();

    String loadingServers();

    String loadingGroups();

    String loadingFavorites();

    String flows();

    String allFlows();

    String name();

    String type();

    String application();

    String server();
    
    /**
     * Statistic captions; procd and recd are abbreviated only in the key names, since the shown
     * text comes from the properties file.
     */
    String procdEvents();

    String totalRecdEvents();

    String avgProcTime();

    String totalProcTime();

    String inboundEndpoints();

    String none();

    String messageProcessors();

    String eventsProcessed();

    String flows_Details_ResetConf();

    String controlFlows();

    String clearStats();

    String flowName();

    String status();

    String description();

    String eventsReceived();

    String asyncEventsReceived();

    String syncEventsReceived();

    String flow();

    String flowDetails();

    String summary();

    String endpoints();

    String start();

    String pause();

    String freeze();

    String stop();

    String all();

    String applications();

    String auditedFlows();

    String auditingFlows();

    String selectAServer();

    String selectAll();

    String deselectAll();

    /**
     * Strings for the message list and detail panes, including before and after payload views.
     */
    String messageList();

    String messageDetails();

    String cannotLoadAuditMessage();

    String messageId();

    String processingTime();

    String timeStamp();

    String messageFlow();

    String messageProcessor();

    String pt();

    String na();

    String beforePayload();

    String afterPayload();

    String messageProperties();

    String clear();

    String continueMsg();

    String before();

    String after();
    
    /**
     * Error texts for a missing or stopped server and for auditing that cannot be started, paused
     * or stopped.
     */
    String serverDoesNotExist();
    
    String serverIsDown();
    
    String couldNotStartAuditing();
    
    String couldNotPauseAuditing();
    
    String couldNotStopAuditing();
        
    String close();

}
