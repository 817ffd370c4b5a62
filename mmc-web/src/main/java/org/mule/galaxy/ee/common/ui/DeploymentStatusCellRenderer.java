/*
 * Grid cell renderer that shows a row's DeploymentStatus as text, wrapping the IN_PROGRESS status
 * in a Label styled as a small padded ajax message so it stands apart from finished states.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

import org.mule.galaxy.ee.common.dto.DeploymentStatus;

public class DeploymentStatusCellRenderer implements GridCellRenderer<BeanModel> {

    public Object render(BeanModel model, String property, ColumnData columnData, int rowIndex, int colIndex,
                         ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
        DeploymentStatus value = (DeploymentStatus)model.get(property);
        
        // The status is read with no null check, so the property must hold a status for every row.
        final String deploymentStatusString = value.toString();
        if (value.equals(DeploymentStatus.IN_PROGRESS)) {
            Label label = new Label(deploymentStatusString);
            label.setStyleName("small-ajax-padded-msg");
            return label;
        } else {
            // Every other status is rendered as plain text.
            return deploymentStatusString;
        }

    }
}
