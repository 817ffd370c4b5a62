/*
 * Orders portlet definition types by comparing their names with compareTo, so sorting follows the
 * natural order of the names.
 */
package com.garletia.console.portlet;

import java.util.Comparator;

public class PortletDefinitionTypeNameComparator implements Comparator<PortletDefinitionType>
{
    @Override
    public int compare(PortletDefinitionType o1, PortletDefinitionType o2)
    {
        return o1.getName().compareTo(o2.getName());
    }
}
