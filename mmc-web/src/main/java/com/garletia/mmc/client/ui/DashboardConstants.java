/*
 * Declares the localized dashboard strings: quickstart texts and headings for the application,
 * server group and cluster status views, each keyed by its method name.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface DashboardConstants extends Constants {

    String quickstartTitle();

    String quickstartDeployments();

    String quickstartHelp();

    String name();

    String status();

    String server();

    String startedOnNodes();

    String applications();

    String applicationsStatus();

    String clusterApplicationsStatus();

    String groups();

    String cluster();

    String clusterStatus();
}
