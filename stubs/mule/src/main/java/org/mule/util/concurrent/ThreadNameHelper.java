/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.util.concurrent;

import org.mule.api.MuleContext;

public final class ThreadNameHelper
{
    private ThreadNameHelper()
    {
    }

    /**
     * Prefix of the names of the threads a context starts: "[id]." (empty without a context).
     */
    public static String getPrefix(MuleContext muleContext)
    {
        if (muleContext == null || muleContext.getConfiguration() == null)
        {
            return "";
        }
        return "[" + muleContext.getConfiguration().getId() + "].";
    }
}
