/*
 * Declares the accessors for administration screen text in the console, covering remote entries,
 * license upload, roles, user and server groups, permissions and flow stopping. It extends the
 * base administration constants, so callers reach both sets of keys through one type, and
 * ConsoleConstants builds on it in turn.
 */
package com.garletia.console.client;

public interface AdministrationConstants
    extends
    org.mule.galaxy.web.client.ui.help.AdministrationConstants
{

    String addRemoteTip();

    String remoteTip();

    /**
     * Overridden accessors re-declare keys the base interface already defines; the name and return
     * type stay the same, so callers through either type reach one method.
     */
    @Override
    String helpLink();

    String licenseInstall();

    String licenseFile();

    String submitLicense();

    String uploadLicense();

    String licenseInstalled();

    String licenseNotInstalled();

    String rolesTip();

    String info();

    String actionCanceled();

    @Override
    String cancel();

    String viewGroup();

    String addGroup();

    String editGroup();

    String serverGroupPermissions();

    String globalPermissions();

    String unselectAll();

    String selectAll();

    String all();

    String deleteSelectedUsers();

    @Override
    String userName();

    @Override
    String save();

    @Override
    String permissionsSaved();

    @Override
    String usersGroup();

    @Override
    String description();

    @Override
    String delete();

    @Override
    String newUser();

    @Override
    String confirm();

    String deleteSelectedUserGroup();

    String userGroups();

    String newBtn();

    String flowsBeingAnalyzed();

    String stopFlowsTip();

    String flowsCouldNotBeStopped();

    String flowsMayAlreadyBeStopped();

    String stopSelectedFlows();

    String flow();

    String application();

    String server();

    String userCount();

    String lastStarted();

    String stop();



}
