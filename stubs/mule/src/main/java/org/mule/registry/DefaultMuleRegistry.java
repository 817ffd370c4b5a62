/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.lifecycle.Startable;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.config.i18n.MessageFactory;

/**
 * Holds the objects of a context by name, in the order they were registered.
 * An object registered into a context gets the context if it wants it, and is
 * brought to the phase the context is in (initialised, and started when the
 * context is started).
 */
public class DefaultMuleRegistry implements MuleRegistry
{
    private final Map<String, Object> objects = new LinkedHashMap<String, Object>();
    private final MuleContext muleContext;

    public DefaultMuleRegistry(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key)
    {
        return (T) objects.get(key);
    }

    @Override
    public <T> T lookupObject(String key)
    {
        return get(key);
    }

    @Override
    public synchronized <T> Collection<T> lookupObjects(Class<T> type)
    {
        return new ArrayList<T>(lookupByType(type).values());
    }

    @Override
    public synchronized <T> Map<String, T> lookupByType(Class<T> type)
    {
        Map<String, T> result = new LinkedHashMap<String, T>();
        for (Map.Entry<String, Object> entry : objects.entrySet())
        {
            if (type.isInstance(entry.getValue()))
            {
                result.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    @Override
    public synchronized void registerObject(String key, Object value) throws RegistrationException
    {
        if (key == null || value == null)
        {
            throw new RegistrationException(MessageFactory.createStaticMessage("Cannot register <" + value + "> under <" + key + ">"));
        }
        if (value instanceof MuleContextAware)
        {
            ((MuleContextAware) value).setMuleContext(muleContext);
        }
        String phase = muleContext.getLifecycleManager().getCurrentPhase();
        try
        {
            boolean initialised = !LifecycleManager.NOT_IN_LIFECYCLE_PHASE.equals(phase) && !Disposable.PHASE_NAME.equals(phase);
            if (value instanceof Initialisable && initialised)
            {
                ((Initialisable) value).initialise();
            }
            if (value instanceof Startable && Startable.PHASE_NAME.equals(phase))
            {
                ((Startable) value).start();
            }
        }
        catch (MuleException e)
        {
            throw new RegistrationException(e);
        }
        objects.put(key, value);
    }

    @Override
    public synchronized void unregisterObject(String key) throws RegistrationException
    {
        if (objects.remove(key) == null)
        {
            throw new RegistrationException(MessageFactory.createStaticMessage("No object registered under <" + key + ">"));
        }
    }
}
