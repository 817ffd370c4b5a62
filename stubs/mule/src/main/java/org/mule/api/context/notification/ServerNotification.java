/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.context.notification;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Something that happened in the runtime, identified by an action code and
 * naming the resource (usually a flow) it happened to.
 */
public abstract class ServerNotification extends EventObject
{
    private static final long serialVersionUID = 1L;

    private static final Map<Integer, String> ACTION_NAMES = new ConcurrentHashMap<Integer, String>();

    private final int action;
    private final String resourceIdentifier;
    private final long timestamp;

    protected ServerNotification(Object source, int action, String resourceIdentifier)
    {
        super(source);
        this.action = action;
        this.resourceIdentifier = resourceIdentifier;
        this.timestamp = System.currentTimeMillis();
    }

    protected static void registerAction(String name, int action)
    {
        ACTION_NAMES.put(action, name);
    }

    public int getAction()
    {
        return action;
    }

    public String getActionName()
    {
        String name = ACTION_NAMES.get(action);
        return name != null ? name : String.valueOf(action);
    }

    public String getResourceIdentifier()
    {
        return resourceIdentifier;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{action=" + getActionName() + ", resourceIdentifier=" + resourceIdentifier
               + ", timestamp=" + timestamp + "}";
    }
}
