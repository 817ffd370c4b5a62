/*
 * Declares two ways to derive a string identifier from a list of events.
 */
package com.garletia.mmc.agent.v3.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.Event;

import java.util.List;

public interface IdExtractor {

    String extractNaturalId(List<Event> events);

    String extractCustomId(List<Event> events);

}
