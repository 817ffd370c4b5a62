/*
 * Grid cell renderer that reads a Long property from a row model and shows it as a display
 * timestamp through CommonUIUtil.timestampToDisplaySize.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

public class TimestampDisplayRenderer implements GridCellRenderer<BaseModel> {

    public static final long ONE_KB = 1024;

    /**
     * 1024 × 1024 = 1,048,576.
     */
    public static final long ONE_MB = ONE_KB * ONE_KB;

    /**
     * 1024 × 1,048,576 = 1,073,741,824.
     */
    public static final long ONE_GB = ONE_KB * ONE_MB;

    public Object render(BaseModel model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<BaseModel> store, Grid<BaseModel> grid) {

        Long value = model.get(property);
        // A missing property returns null rather than passing null to the formatter.
        if (value == null) return null;
        return CommonUIUtil.timestampToDisplaySize(value);
    }

}
