/*
 * Supplies the labels for the server list and registration screens, server group management,
 * deployment status words, and related dialogs and validation errors. Most are plain captions,
 * while the two TabTip keys and servers_HelpLink hold tab tooltips and a help link entry.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Constants;

public interface ServerConstants extends Constants {

    String register();

    String newServer();

    String servers_TabTip();

    String selectServerGroup();

    String serversRegistered();

    String unregisteredServers();

    String host();

    String lastSeen();

    String statusUnknown();

    String inProgress();

    String undeployed();

    String deployed();

    String deploymentUnreconciled();

    String lastCheck();

    String version();

    String errorsRegisteringServer();

    String selectGroup();

    String registerAndAddGroup();

    String newGroup();

    String groupNameRequired();

    String groupNameMustBeUnique();

    String groups();

    String add();

    String rename();

    String delete();

    String name();

    String agentVersion();

    String confirm();

    String group();

    String noUnreconciledChanges();

    String renameGroup();

	String servers_HelpLink();

	String dashboard_TabTip();

	String locale();

}
