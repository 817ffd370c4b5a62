/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.grid;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;

/**
 * The application's grid: striped rows, sized to its content, columns fitted to the width.
 */
public class BasicGrid<M extends ModelData> extends Grid<M> {

    public BasicGrid(ListStore<M> store, ColumnModel cm) {
        super(store, cm);
        setStripeRows(true);
        setAutoWidth(true);
        setAutoHeight(true);
        setBorders(true);
        getView().setForceFit(true);
        getView().setEmptyText("No items.");
    }

    /** Shows cells' "qtip" attributes as quick tips. */
    public void enableQuickTip() {
        new QuickTip(this);
    }
}
