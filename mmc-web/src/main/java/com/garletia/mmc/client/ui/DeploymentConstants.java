/*
 * Declares the localized strings for the deployment screens: buttons, tips, dialog captions,
 * validation errors and status notices. Each method name is the properties key GWT Constants
 * reads, so keys and method names must match exactly in every locale.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface DeploymentConstants extends Constants {

    /**
     * The deploy_ and deploy_PkgDetails_ prefixes group the strings of the deployment list and of
     * the deployment details panel.
     */
    String addNewAppDlg_Tip();

    String deploy_DelBtn();

    String deploy_DeployBtn();

    String deploy_HelpLink();

    String deploy_NewBtn();

    String deploy_NewPkg_Tip();

    String deploy_PkgDetails_AddApp();

    String deploy_PkgDetails_AddServer();

    String deploy_PkgDetails_Cancel();

    String deploy_PkgDetails_Delete();

    String deploy_PkgDetails_NewApp();

    String deploy_PkgDetails_Redeploy();

    String deploy_PkgDetails_Save();
    
    String deploy_PkgDetails_Apply();

    String deploy_PkgDetails_SaveDeploy();

    String deploy_PkgDetails_Tip();

    String deploy_PkgDetails_Undeploy();

    String deploy_RedeployBtn();

    String deploy_TabTip();

    String deploy_Tip();

    String deploy_UndeployBtn();

    String deploy_VersionHstry_Tip();

    String deploy_PkgDetails_AddFromRepoApp();

    String deploy_DelPkgConfDlg();

    String deploy_DelAppConfDlg();

    String addFromRepository();

    String uploadNewApplication();

    String deploymentName();

    /**
     * Validation messages for the new deployment form: missing name, spaces in the name, missing
     * web application, non-zip file, missing server and a name already in use.
     */
    String provideAName();

    String nameCantContainSpaces();

    String provideAWebApplication();

    String mustBeZip();

    String provideAServer();

    String deploymentAlreadyExists();

    /**
     * Captions for the confirmation dialog and its create, override and abandon choices.
     */
    String confirmationDialogHeader();

    String confirmationDialogCreateButton();

    String confirmationDialogOverrideButton();

    String confirmationDialogAbandonButton();

    String deploymentModified();

    String deploymentNotFound();

    /**
     * Notices reporting the outcome of save and undeploy operations.
     */
    String deploymentWasSaved();

    String undeploymentInProgress();

    String undeploymentInProgressAndMarkedForDeletion();

    String serverAlreadyExists();

    String emptyGroupMessage();

    String addNewMuleApp();

    String file();

    String advancedOptions();

    String workspace();

    String name();

    String version();

    String close();

    String add();

    String uploading();

    String nameCantIncludeSlash();

    String addMuleAppFromRepository();

    String startTyping();
    
    String applicationAlreadyDefined();

    
}
