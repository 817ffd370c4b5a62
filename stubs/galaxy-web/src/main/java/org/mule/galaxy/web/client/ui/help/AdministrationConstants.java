/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.help;

import com.google.gwt.i18n.client.Constants;

/**
 * The administration pages' texts; the application's own constants interface extends this one.
 */
public interface AdministrationConstants extends Constants {

    @DefaultStringValue("Name")
    String name();

    @DefaultStringValue("Description")
    String description();

    @DefaultStringValue("User Name")
    String userName();

    @DefaultStringValue("Group")
    String usersGroup();

    @DefaultStringValue("New User")
    String newUser();

    @DefaultStringValue("Save")
    String save();

    @DefaultStringValue("Cancel")
    String cancel();

    @DefaultStringValue("Delete")
    String delete();

    @DefaultStringValue("Confirm")
    String confirm();

    @DefaultStringValue("Permissions were saved.")
    String permissionsSaved();

    @DefaultStringValue("help.html")
    String helpLink();
}
