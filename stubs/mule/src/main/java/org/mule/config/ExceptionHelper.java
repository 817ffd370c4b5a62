/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config;

import org.mule.api.MuleException;

public final class ExceptionHelper
{
    private ExceptionHelper()
    {
    }

    /**
     * The deepest {@link MuleException} in the cause chain of the given exception, or null.
     */
    public static MuleException getRootMuleException(Throwable t)
    {
        MuleException root = null;
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause())
        {
            if (cause instanceof MuleException)
            {
                root = (MuleException) cause;
            }
        }
        return root;
    }
}
