/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.context.notification;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;

/**
 * A service or flow changed state.
 */
public class ServiceNotification extends ServerNotification
{
    private static final long serialVersionUID = 1L;

    public static final int SERVICE_INITIALISED = 301;
    public static final int SERVICE_STARTED = 302;
    public static final int SERVICE_STOPPED = 303;
    public static final int SERVICE_PAUSED = 304;
    public static final int SERVICE_RESUMED = 305;
    public static final int SERVICE_DISPOSED = 306;

    static
    {
        registerAction("initialised", SERVICE_INITIALISED);
        registerAction("started", SERVICE_STARTED);
        registerAction("stopped", SERVICE_STOPPED);
        registerAction("paused", SERVICE_PAUSED);
        registerAction("resumed", SERVICE_RESUMED);
        registerAction("disposed", SERVICE_DISPOSED);
    }

    public ServiceNotification(FlowConstruct flowConstruct, int action)
    {
        super(flowConstruct.getName(), action, flowConstruct.getName());
    }
}
