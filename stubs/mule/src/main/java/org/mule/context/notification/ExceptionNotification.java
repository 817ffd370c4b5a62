/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;

/**
 * An exception was raised in the runtime.
 */
public class ExceptionNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;

    public static final int EXCEPTION_ACTION = 901;

    static
    {
        registerAction("exception", EXCEPTION_ACTION);
    }

    public ExceptionNotification(Throwable exception)
    {
        super(exception, EXCEPTION_ACTION, null);
    }

    public Throwable getException()
    {
        return (Throwable) getSource();
    }
}
