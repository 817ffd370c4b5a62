/*
 * Declares localized captions for the top-level navigation sections, the help menu entries and the
 * stop-flow-audit action, each read from the properties key matching its method name.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface MmcModuleConstants extends Constants {
        String dashboard();
        String servers();
        String applications();
        String flows();
        String userGroups();
        String flowAnalyzer();
        String none();
 
        String help();
        String relatedHelp();
        String feedback();
        String support();        
        
        String stopFlowAudit();
}
