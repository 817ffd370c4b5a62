/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.renderer;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Shows a cell's value (or, when given, another property's value) as text that looks like a link;
 * the grid's cell-click listener does the navigation.
 */
public class FauxLinkRenderer implements GridCellRenderer<ModelData> {

    private final String displayProperty;

    public FauxLinkRenderer() {
        this(null);
    }

    public FauxLinkRenderer(String displayProperty) {
        this.displayProperty = displayProperty;
    }

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        Object value = model.get(displayProperty != null ? displayProperty : property);
        String text = value == null ? "" : SafeHtmlUtils.htmlEscape(value.toString());
        return "<span class=\"hand link\">" + text + "</span>";
    }
}
