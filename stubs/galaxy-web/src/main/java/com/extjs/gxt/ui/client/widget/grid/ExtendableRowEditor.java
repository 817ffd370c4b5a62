/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package com.extjs.gxt.ui.client.widget.grid;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.RowEditorEvent;

/**
 * A row editor that fires BeforeCancelEdit before an edit is cancelled (Cancel button, Escape), so its
 * listeners can undo what they did to start the edit, e.g. remove a row added to be edited. A listener
 * that returns false keeps the row in edit.
 */
public class ExtendableRowEditor<M extends ModelData> extends RowEditor<M> {

    @Override
    public void stopEditing(boolean saveChanges) {
        if (!saveChanges && isEditing()) {
            RowEditorEvent event = new RowEditorEvent(this, rowIndex);
            if (!fireEvent(Events.BeforeCancelEdit, event)) {
                return;
            }
        }
        super.stopEditing(saveChanges);
    }
}
