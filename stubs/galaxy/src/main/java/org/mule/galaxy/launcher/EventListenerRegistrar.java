/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.launcher;

import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

/** Adds each bean whose class (or a superclass) is marked @BindToEvent(s) to the event manager's listeners. */
public class EventListenerRegistrar implements BeanPostProcessor {

    private EventManager eventManager;

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        Class<?> type = bean.getClass();
        if (AnnotationUtils.findAnnotation(type, BindToEvent.class) != null
                || AnnotationUtils.findAnnotation(type, BindToEvents.class) != null) {
            eventManager.addListener(bean);
        }
        return bean;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }
}
