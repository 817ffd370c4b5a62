/*
 * Row expander that can redraw the expanded body of a single row after its model changes.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.core.DomQuery;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.grid.RowExpander;
import com.google.gwt.user.client.Element;

public class RefreshableRowExpander extends RowExpander {

   /**
    * Finds the row's x-grid3-row-body div and replaces its HTML with getBodyContent for the model
    * now at that store index; row must be an index the grid view has rendered.
    */
   public void updateRow(int row) {
    El rowElem = new El((Element) grid.getView().getRow(row));
                Element body = DomQuery.selectNode("div.x-grid3-row-body", rowElem.dom);
                ModelData m = grid.getStore().getAt(row);

                body.setInnerHTML(getBodyContent(m, row));
    }

}
