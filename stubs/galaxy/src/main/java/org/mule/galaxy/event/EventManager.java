/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.event;

import java.util.Collection;

/**
 * Hands events to listeners: objects annotated with @BindToEvent or @BindToEvents, whose @OnEvent methods
 * take the event (methods also marked @Async run on another thread).
 */
public interface EventManager {

    void addListener(Object listener);

    void removeListener(Object listener);

    /** A copy of the registered listeners. */
    Collection<Object> getListeners();

    void fireEvent(GalaxyEvent event);
}
