/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.renderer;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Shows a cell whose value is a collection (or array): its items one per line, or comma-separated when
 * 'oneItemPerLine' is false. Items are shown by their "name" when they are models, else by toString.
 */
public class IterableCellRenderer implements GridCellRenderer<ModelData> {

    private final boolean oneItemPerLine;

    public IterableCellRenderer() {
        this(true);
    }

    public IterableCellRenderer(boolean oneItemPerLine) {
        this.oneItemPerLine = oneItemPerLine;
    }

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        Object value = model.get(property);
        Iterable<?> items;
        if (value instanceof Iterable) {
            items = (Iterable<?>) value;
        } else if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else {
            return value == null ? "" : SafeHtmlUtils.htmlEscape(value.toString());
        }
        StringBuilder html = new StringBuilder();
        for (Object item : items) {
            if (html.length() > 0) {
                html.append(oneItemPerLine ? "<br/>" : ", ");
            }
            Object text = item instanceof ModelData && ((ModelData) item).get("name") != null
                          ? ((ModelData) item).get("name") : item;
            html.append(SafeHtmlUtils.htmlEscape(String.valueOf(text)));
        }
        return html.toString();
    }
}
