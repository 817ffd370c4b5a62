/*
 * Helpers for GXT widgets: checking the text typed into a prompt dialog, and enabling or disabling
 * a list of components together.
 */
package org.mule.galaxy.ee.common.util;

import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.widget.Component;

import java.util.List;

public class WidgetUtil {

    public static boolean validatePromptInput(final MessageBoxEvent be,
                                              final String errorMsg) {
        // Cancel returns false without showing any error.
        if ("cancel".equals(be.getButtonClicked().getItemId())) {
            return false;
        }

        String value = be.getValue();
        if (value == null || "".equals(value.trim())) {
            // Empty or whitespace-only input cancels the event, reopens the box and marks its text
            // box invalid with errorMsg, so the user can retry.
            be.setCancelled(true);
            be.getMessageBox().show();
            be.getMessageBox().getTextBox().forceInvalid(errorMsg);
            return false;
        }
        return true;
    }

    public static void setComponentState(final List<? extends Component> component, final boolean state) {
        for (Component c : component) {
            // Null entries in the list are skipped.
            if (c != null) {
                c.setEnabled(state);
            }
        }
    }
}
