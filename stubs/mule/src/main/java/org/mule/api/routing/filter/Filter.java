/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.routing.filter;

import org.mule.api.MuleMessage;

public interface Filter
{
    boolean accept(MuleMessage message);
}
