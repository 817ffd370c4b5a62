/*
 * Keeps a thread-safe list of tracking listeners and delivers each event, with its application
 * name, to every registered listener in order through fire, which subclasses call. Listeners may
 * be added or removed while events are being delivered.
 */
package com.garletia.mmc.agent.tracking.event;

import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Listener;
import com.garletia.mmc.agent.v3.tracking.event.Source;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractSource implements Source
{

    protected static final Log log = LogFactory.getLog("com.garletia.common.agent.tracking");
    /**
     * Copy-on-write list: fire iterates a snapshot, so listeners added or removed during delivery
     * take effect from the next event, and a listener added twice is called twice per event.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    @Override
    public final void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    protected final void fire(String applicationName, Event event)
    {
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Firing event <%s> for application <%s> to <%s>", event, applicationName, listeners));
        }

        // A failing listener is logged and skipped so the rest still receive the event; only
        // Exception is caught, so an Error still propagates.
        for (Listener listener : listeners)
        {
            try
            {
                listener.eventGenerated(applicationName, event);
            }
            catch (Exception e)
            {
                if (log.isErrorEnabled())
                {
                    log.error(String.format("Exception while executing <%s> for <%s>", listener, event), e);
                }
            }
        }
    }
}
