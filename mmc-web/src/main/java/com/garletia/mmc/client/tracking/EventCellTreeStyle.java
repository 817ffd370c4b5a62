/*
 * A CellTree style bound to CellTreeEvent.css, whose imported CSS class names take the
 * "gwt-CellTree" prefix.
 */
package com.garletia.mmc.client.tracking;

import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.cellview.client.CellTree;

@CssResource.ImportedWithPrefix("gwt-CellTree")
public interface EventCellTreeStyle
    extends CellTree.Style
{

    static String DEFAULT_CSS = "com/garletia/mmc/client/tracking/CellTreeEvent.css";

}
