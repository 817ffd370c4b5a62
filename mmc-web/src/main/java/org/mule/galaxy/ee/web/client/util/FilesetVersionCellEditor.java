/*
 * Subclasses GXT's CellEditor to edit grid cells through the given form field, with constructors
 * that can also record a column index and a list store for the editor.
 */
package org.mule.galaxy.ee.web.client.util;

import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;

public class FilesetVersionCellEditor extends CellEditor {

    private int column;
    private ListStore listStore;

    public FilesetVersionCellEditor(Field<? extends Object> field) {
        super(field);
    }

    /**
     * Leaves the list store unset, so it stays null, as the one-argument constructor also leaves
     * the column at 0.
     */
    public FilesetVersionCellEditor(Field<? extends Object> field, int column) {
        super(field);
        this.column = column;
    }

    public FilesetVersionCellEditor(Field<? extends Object> field, ListStore listStore, int column) {
        super(field);
        this.column = column;
        this.listStore = listStore;
    }

    @Override
    public Object preProcessValue(Object value) {

        return null;
    }

    @Override
    public Object postProcessValue(Object value) {

        return null;
    }
}
