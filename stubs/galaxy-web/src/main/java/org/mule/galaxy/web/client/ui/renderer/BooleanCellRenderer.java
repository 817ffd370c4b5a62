/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.renderer;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

/**
 * Shows a boolean cell as "Yes" or "No" (empty when there is no value).
 */
public class BooleanCellRenderer implements GridCellRenderer<ModelData> {

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        Object value = model.get(property);
        if (value == null) {
            return "";
        }
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString()) ? "Yes" : "No";
    }
}
