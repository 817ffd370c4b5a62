/*
 * Declares fixed GWT localized strings, which take no arguments, for the services screens: grid
 * column titles, button labels, tooltips and tab names. GWT builds the implementation at compile
 * time. Each method returns the text stored under its own name in the interface's localized
 * properties.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface ServiceConstants extends Constants {
    
    /**
     * Keys prefixed services_ label the services list grid and its toolbar. The services_Details_
     * keys below label the tabs of a single service's detail view.
     */
    String services_AuditBtn();
    String services_AuditCol();
    String services_AvgExecTimeCol();
    String services_AvgQueueSizeCol();
    String services_ClearStatsBtn();
    String services_ControlServerBtn();
    String services_Details_AuditBtn();
    String services_Details_Audit_ClearBtn();
    String services_Details_Audit_DateCol();
    String services_Details_Audit_InPayloadCol();
    String services_Details_Audit_OutPayloadCol();
    String services_Details_Audit_PauseBtn();
    String services_Details_Audit_StartBtn();
    String services_Details_Audit_StopBtn();
    String services_Details_Audit_TimeCol();
    String services_Details_Audit_Tip();
    String services_Details_Audit_TypeCol();
    String services_Details_ClearStatsBtn();
    String services_Details_Config_Tip();
    String services_Details_ControlServerBtn();
    /**
     * These label the endpoint table; names ending in Col are column headers and the rest are
     * buttons or tips.
     */
    String services_Details_Endpoints_ControlEndpointBtn();
    String services_Details_Endpoints_AddressCol();
    String services_Details_Endpoints_ConnectorCol();
    String services_Details_Endpoints_FilteredCol();
    String services_Details_Endpoints_RoutedCol();
    String services_Details_Endpoints_StatusCol();
    String services_Details_Endpoints_SynchronousCol();
    String services_Details_Endpoints_Tip();
    String services_Details_Endpoints_TransportCol();
    String services_Details_Endpoints_TxCol();
    String services_Details_Endpoints_TypeCol();
    String services_Details_Endpoints_ResetCol();
    String services_Details_Summary_Tip();
    String services_EventsProcessedCol();
    String services_HelpLink();
    String services_ModelCol();
    String services_NameCol();
    String services_QueuedEventsCol();
    String services_ServerCol();
    String services_TabSearch();
    String services_TabTip();
    String services_Tip();
    String services_Details_ResetConf();
    
    /**
     * The short keys without a prefix below are general labels. Because the key is the bare method
     * name, each name must be unique within this interface's properties.
     */
    String start();
    String stop();
    String controlEndpoints();
    String resetStats();
    String type();
    String address();
    String connector();
    String filtered();
    String synchronous();
    String transactions();
    
}
