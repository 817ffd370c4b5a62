/*
 * Wraps a component in a container that, when clicked, pushes the given token as a new GWT history
 * item so history handlers can navigate.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.BoxComponent;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.History;

public class ClickableContainer extends LayoutContainer {


    public ClickableContainer(BoxComponent component, final String token) {
        super();
        add(component);

        // Click events must be sunk on the element, otherwise the OnClick listener below is never
        // called.
        sinkEvents(Events.OnClick.getEventCode());
        addListener(Events.OnClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                History.newItem(token);
            }
        });
        setStyleName("clickable");
    }
}
