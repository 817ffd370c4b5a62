/*
 * Declares the localized captions for the application and deployment screens: buttons, column
 * headings, dialog actions and failure texts. GWT Constants treats each method name as the
 * properties key it reads for the current locale. Renaming a method therefore means renaming its
 * key in every locale file.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface ApplicationConstants extends Constants {

    /**
     * Button captions pair with plain action names: startBtn with start, restartBtn with restart,
     * stopBtn with stop.
     */
    String startBtn();

    String restartBtn();

    String stopBtn();

    String start();

    String restart();

    String stop();

    String newApp();

    String delete();

    String confirm();

    String name();

    String version();

    String deployments();

    String error();

    String allApp();

    String configResources();

    String applications();

    String targets();

    String reconciled();

    String deploy();

    String redeploy();

    String undeploy();

    String lastModified();

    String domain();

    String privileged();

    String redeploymentEnabled();

    String repository();

    String allDeployments();

    String currentStatus();

    String cancel();

    String save();

    String failedToStart();

    String failedToRestart();

    String failedToStop();

    String servers();

    String selectAServer();

    String filterByAppNameServerOrDeployment();
    
    String applyChanges();
}
