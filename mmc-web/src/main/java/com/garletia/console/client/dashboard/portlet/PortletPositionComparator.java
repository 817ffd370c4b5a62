package com.garletia.console.client.dashboard.portlet;

import com.garletia.console.portlet.PortletDefinition;

import java.util.Comparator;

/**
 * Orders portlets as the dashboard lays them out: by column, then by their index in the column.
 */
public class PortletPositionComparator implements Comparator<PortletDefinition>
{
    @Override
    public int compare(PortletDefinition o1, PortletDefinition o2)
    {
        // Orders by column first; the index decides only within the same column.
        if (o1.getColumn() != o2.getColumn())
        {
            return o1.getColumn() < o2.getColumn() ? -1 : 1;
        }
        if (o1.getIndex() != o2.getIndex())
        {
            return o1.getIndex() < o2.getIndex() ? -1 : 1;
        }
        // Portlets with the same column and index compare equal.
        return 0;
    }
}
