/*
 * A CellTree resource bundle whose cellTreeStyle is loaded from CellTreeEvent.css in the tracking
 * package.
 */
package com.garletia.mmc.client.tracking;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.CellTree;

public interface EventCellTreeResources
    extends com.google.gwt.user.cellview.client.CellTree.Resources
{

    @ClientBundle.Source("com/garletia/mmc/client/tracking/CellTreeEvent.css")
    CellTree.Style cellTreeStyle();

}
