/*
 * Provides a static helper that names a flow construct for tracking, preferring the friendly name
 * from FriendlyNameHelper and falling back to the construct's own name when that is null.
 */
package com.garletia.mmc.agent.tracking.event.notification;

import com.garletia.mmc.agent.util.FriendlyNameHelper;

import org.mule.api.construct.FlowConstruct;

public final class FlowConstructs
{

    private FlowConstructs()
    {}

    public static String extractFlowName(FlowConstruct flowConstruct)
    {
        String friendlyName = FriendlyNameHelper.getFriendlyName(flowConstruct);
        if (friendlyName != null)
        {
            return friendlyName;
        }
        else
        {
            return flowConstruct.getName();
        }
    }
}
