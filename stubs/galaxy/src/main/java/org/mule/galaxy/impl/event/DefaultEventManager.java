/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.GalaxyEvent;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.factory.DisposableBean;

/**
 * Calls, for each fired event, the @OnEvent methods of the listeners bound to the event's class (or a
 * superclass of it) whose parameter accepts the event. A listener's failure is logged and does not stop the
 * others.
 */
public class DefaultEventManager implements EventManager, DisposableBean {
    private final Log log = LogFactory.getLog(getClass());
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "galaxy-event");
        t.setDaemon(true);
        return t;
    });

    /** For the Spring configuration: the listener beans to register at start. */
    public void setListeners(List<Object> toAdd) {
        for (Object l : toAdd) {
            addListener(l);
        }
    }

    public void addListener(Object listener) {
        if (boundEvents(listener.getClass()).isEmpty()) {
            throw new IllegalArgumentException(listener.getClass() + " has no @BindToEvent or @BindToEvents");
        }
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public Collection<Object> getListeners() {
        return new ArrayList<Object>(listeners);
    }

    public void fireEvent(final GalaxyEvent event) {
        for (final Object listener : listeners) {
            if (!isBound(listener.getClass(), event.getClass())) {
                continue;
            }
            for (final Method m : listener.getClass().getMethods()) {
                if (!m.isAnnotationPresent(OnEvent.class) || m.getParameterTypes().length != 1
                        || !m.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (m.isAnnotationPresent(Async.class)) {
                    // the listener runs as the thread that fired the event (its user, privileged or not)
                    final User user = SecurityUtils.getLoggedInUser();
                    final boolean privileged = SecurityUtils.isPrivileged();
                    executor.execute(() -> invokeAs(user, privileged, listener, m, event));
                } else {
                    invoke(listener, m, event);
                }
            }
        }
    }

    private void invokeAs(User user, boolean privileged, Object listener, Method m, GalaxyEvent event) {
        SecurityUtils.setLoggedInUser(user);
        if (privileged) {
            SecurityUtils.startDoPrivileged();
        }
        try {
            invoke(listener, m, event);
        } finally {
            if (privileged) {
                SecurityUtils.endDoPrivileged();
            }
            SecurityUtils.setLoggedInUser(null);
        }
    }

    private void invoke(Object listener, Method m, GalaxyEvent event) {
        try {
            m.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("Listener " + listener + " failed on " + event, e.getCause());
        } catch (IllegalAccessException e) {
            log.error("Listener " + listener + " cannot be called", e);
        }
    }

    private static boolean isBound(Class<?> listenerClass, Class<?> eventClass) {
        for (Class<?> bound : boundEvents(listenerClass)) {
            if (bound.isAssignableFrom(eventClass)) {
                return true;
            }
        }
        return false;
    }

    private static List<Class<?>> boundEvents(Class<?> listenerClass) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (Class<?> c = listenerClass; c != null; c = c.getSuperclass()) {
            BindToEvent one = c.getAnnotation(BindToEvent.class);
            if (one != null) {
                result.add(one.value());
            }
            BindToEvents many = c.getAnnotation(BindToEvents.class);
            if (many != null) {
                result.addAll(Arrays.asList(many.value()));
            }
        }
        return result;
    }

    public void destroy() {
        executor.shutdown();
    }
}
