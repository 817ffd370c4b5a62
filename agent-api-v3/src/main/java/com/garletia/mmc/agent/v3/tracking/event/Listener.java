/*
 * Callback that receives each generated Event together with a string key.
 */
package com.garletia.mmc.agent.v3.tracking.event;

import java.util.EventListener;

public interface Listener extends EventListener {

    void eventGenerated(String key, Event event);
}
