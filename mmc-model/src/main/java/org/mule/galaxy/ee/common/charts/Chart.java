package org.mule.galaxy.ee.common.charts;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * A chart shown on a page: a widget that can draw itself again with the latest statistics.
 */
public interface Chart extends IsWidget
{
    /**
     * Draws the chart again, with the statistics of now.
     */
    void refresh();

    /**
     * @return what the chart shows, for the tooltip over it
     */
    String getToolTipText();
}
