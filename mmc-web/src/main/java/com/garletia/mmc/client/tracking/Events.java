/*
 * Derives structure from a flat, ordered list of tracking events by pairing BEGINNING events with
 * END events. The pair marker comes from an event's name when its type is CUSTOM, and from its
 * type otherwise. Suffix stripping reduces both halves of a pair to a common base, which arePair
 * compares. The position, classification and nesting helpers work on copies of the part of the
 * list before or after an event, found by indexOf, so the given event is expected to be in the
 * list.
 */
package com.garletia.mmc.client.tracking;

import com.garletia.mmc.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.web.client.ui.util.StringUtil;

/**
 * Helper methods for manipulating and obtaining data of Events
 */
public final class Events
{
    
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Events()
    {
    }

    /**
     * Returns a new mutable copy of the events strictly before the first element equal to event.
     * If event is absent, indexOf gives -1 and subList throws IndexOutOfBoundsException.
     */
    protected static final List<Event> eventsUpTo(final List<Event> events, final Event event)
    {
        return new LinkedList<Event>(events.subList(0, events.indexOf(event)));
    }

    protected static final List<Event> eventsFrom(final List<Event> events, final Event event)
    {
        // Returns a copy of the events strictly after event, which is empty for the last event. If
        // event is absent, indexOf gives -1, so the copy covers the whole list.
        return new LinkedList<Event>(events.subList(events.indexOf(event) + 1, events.size()));
    }

    protected static final boolean isCustom(final Event event)
    {
        return "CUSTOM".equals(event.getType());
    }

    /**
     * Custom events carry BEGINNING or END in their name, and every other event carries it in its
     * type.
     */
    protected static final String getPairDiscriminant(final Event event)
    {
        if (isCustom(event))
        {
            return event.getName();
        }
        else
        {
            return event.getType();
        }
    }

    protected static final boolean startsPair(final Event event)
    {
        return getPairDiscriminant(event).endsWith("BEGINNING");
    }

    protected static final boolean endsPair(final Event event)
    {
        return getPairDiscriminant(event).endsWith("END");
    }

    /**
     * Each of the four marker forms (underscore or hyphen, BEGINNING or END) is stripped in turn.
     * For example, Load_BEGINNING and Load-END both reduce to Load, which is the base that arePair
     * and haveSameName compare.
     */
    protected static final String stripPairSuffix(String string)
    {
        string = StringUtil.stripSuffix(string, "_BEGINNING");
        string = StringUtil.stripSuffix(string, "_END");
        string = StringUtil.stripSuffix(string, "-BEGINNING");
        string = StringUtil.stripSuffix(string, "-END");
        return string;
    }

    protected static final boolean isInboundEndpoint(final Event event)
    {
        return event.getType().startsWith("INBOUND");
    }

    protected static final List<Event> findRootEvents(final List<Event> events)
    {
        return findNestedTopLevelEvents(events, null);
    }

    /**
     * Collects the events not enclosed by an open pair, scanning the whole list when event is null
     * and otherwise only the events after it. toMatch acts as a stack of unmatched begins and
     * ends. Every non-standalone or inbound event is pushed, unless it pairs with the top of the
     * stack, which is then popped instead.
     */
    protected static final List<Event> findNestedTopLevelEvents(final List<Event> events, final Event event)
    {
        List<Event> children = null;
        if (event == null)
        {
            children = events;
        }
        else
        {
            children = eventsFrom(events, event);
        }

        final LinkedList<Event> toMatch = new LinkedList<Event>();
        final List<Event> rootEvents = new LinkedList<Event>();
        for (final Event child : children)
        {
            // The root check runs before the push below, so a begin that opens a group is itself
            // kept. Trace [B, s, E, t], where B and E are a pair and s and t are standalone: B is
            // kept and pushed, s is skipped, E pops B, and t is kept, giving [B, t].
            if (toMatch.size() == 0 && !endsPair(child))
            {
                rootEvents.add(child);
            }

            // The type is judged against the full list, so matches outside the scanned part still
            // count.
            final EventsTreePanel.Type type = getType(events, child);

            if (!EventsTreePanel.Type.STANDALONE.equals(type) || isInboundEndpoint(child))
            {
                if (!toMatch.isEmpty() && arePair(toMatch.getLast(), child))
                {
                    toMatch.removeLast();
                }
                else
                {
                    toMatch.add(child);
                }
            }
        }

        return rootEvents;
    }

    /**
     * Lists the events directly under event: the events after it, up to the first one that pairs
     * with event, where the scan stops. When a child's match is the very next event, that match is
     * consumed, so an adjacent pair shows only its first half. For example, after begin E, the run
     * [begin x, end x, y, end E] yields [begin x, y]. A non-adjacent pair keeps both halves and
     * everything between them.
     */
    protected static final List<Event> findLonelyOrAdjacentChildren(final List<Event> events, final Event event)
    {
        final List<Event> children = new LinkedList<Event>();

        for (final Iterator<Event> i = eventsFrom(events, event).iterator(); i.hasNext();)
        {
            final Event child = i.next();
            if (!arePair(event, child))
            {
                children.add(child);
                final EventsTreePanel.Position pos = Events.findMatchingPairPosition(events, child);
                // ADJACENT may mean the match is the previous event, so the next event is checked
                // explicitly before it is skipped.
                if (EventsTreePanel.Position.ADJACENT.equals(pos) && i.hasNext()
                                && arePair(child, events.get(events.indexOf(child) + 1)))
                {
                    i.next();
                }
            }
            else
            {
                break;
            }
        }

        return children;
    }

    /**
     * A begin is matched forward and any other event backward, and the first hit in list order
     * wins. An end event therefore gets the earliest matching begin before it, not the nearest.
     * Returns null when nothing pairs.
     */
    protected static final Event findMatchingPair(final List<Event> events, final Event event)
    {
        final List<Event> possibleMatches;
        if (startsPair(event))
        {
            possibleMatches = eventsFrom(events, event);
        }
        else
        {
            possibleMatches = eventsUpTo(events, event);
        }

        for (final Event possibleMatch : possibleMatches)
        {
            if (possibleMatch != event)
            {
                if (arePair(possibleMatch, event))
                {
                    return possibleMatch;
                }
            }
        }

        return null;
    }

    protected static final EventsTreePanel.Position findMatchingPairPosition(final List<Event> events,
                                                                                                final Event event)
    {
        final List<Event> nextEvents = eventsFrom(events, event);
        final List<Event> previousEvents = eventsUpTo(events, event);
        Collections.reverse(previousEvents);

        // Returns ADJACENT when the event right after or right before pairs with event,
        // NON_ADJACENT when any other event does, and null when none does.
        if ((!nextEvents.isEmpty() && arePair(event, nextEvents.get(0)))
                        || (!previousEvents.isEmpty() && arePair(event, previousEvents.get(0))))
        {
            return EventsTreePanel.Position.ADJACENT;
        }
        else
        {
            final List<Event> possibleMatches = new ArrayList<Event>();
            if (!nextEvents.isEmpty())
            {
                possibleMatches.addAll(nextEvents);
            }
            if (!previousEvents.isEmpty())
            {
                possibleMatches.addAll(previousEvents);
            }
            for (final Event possibleMatch : possibleMatches)
            {
                if (arePair(possibleMatch, event))
                {
                    return EventsTreePanel.Position.NON_ADJACENT;
                }
            }
        }

        return null;
    }

    /**
     * openBegin ends true when an earlier begin with the same name is still unclosed. With no
     * match anywhere, a begin is LONELY and anything else is STANDALONE. An end with no open
     * begin, or a begin while one is open, is LONELY, and the rest are PAIRED. For example, in
     * [begin A, begin A, end A] the first begin is PAIRED (non-adjacent match), the second begin
     * is LONELY and the end is PAIRED.
     */
    protected static final EventsTreePanel.Type getType(final List<Event> events, final Event event)
    {
        boolean openBegin = false;
        for (final Event candidate : eventsUpTo(events, event))
        {
            if (startsPair(candidate) && haveSameName(event, candidate))
            {
                openBegin = true;
            }

            if (endsPair(candidate) && haveSameName(event, candidate) && openBegin)
            {
                openBegin = false;
            }
        }

        final EventsTreePanel.Position pos = findMatchingPairPosition(events, event);
        if (pos == null)
        {
            if (startsPair(event))
            {
                return EventsTreePanel.Type.LONELY;
            }
            else
            {
                return EventsTreePanel.Type.STANDALONE;
            }
        }

        if (endsPair(event) && !openBegin)
        {
            return EventsTreePanel.Type.LONELY;
        }

        if (startsPair(event) && openBegin)
        {
            return EventsTreePanel.Type.LONELY;
        }

        return EventsTreePanel.Type.PAIRED;
    }

    /**
     * Custom names include the marker, so they are compared after stripping it; other names are
     * compared exactly.
     */
    private static boolean haveSameName(final Event event, final Event candidate)
    {
        if (isCustom(event) && isCustom(candidate))
        {
            return stripPairSuffix(event.getName()).equals(stripPairSuffix(candidate.getName()));
        }
        return event.getName().equals(candidate.getName());
    }

    /**
     * Two events pair when their types match after stripping, one starts and the other ends (two
     * begins or two ends never pair), and their stripped discriminants match. Non-custom events
     * must also share a name. For example, custom events named Load-BEGINNING and Load_END pair.
     */
    protected static final boolean arePair(final Event me, final Event other)
    {
        if (me == null || other == null)
        {
            return false;
        }

        if (!stripPairSuffix(me.getType()).equals(stripPairSuffix(other.getType())))
        {
            return false;
        }

        if (!startsPair(me) && !startsPair(other))
        {
            return false;
        }

        if (!endsPair(me) && !endsPair(other))
        {
            return false;
        }

        if (isCustom(me))
        {
            return stripPairSuffix(getPairDiscriminant(me)).equals(stripPairSuffix(getPairDiscriminant(other)));
        }
        else
        {
            return me.getName().equals(other.getName())
                            && stripPairSuffix(getPairDiscriminant(me)).equals(
                                stripPairSuffix(getPairDiscriminant(other)));
        }
    }

    protected static final long getElapsedTime(final List<Event> events, final Event event)
    {
        return getElapsedTime(events, getTimestampInMillisecond(event));
    }

    /**
     * Measures from the first event in the list. For example, a first event at 1000 and a time of
     * 1250 give 250; an empty list makes get(0) throw.
     */
    protected static final long getElapsedTime(final List<Event> events, final long timeInMilliSecond)
    {
        return timeInMilliSecond - getTimestampInMillisecond(events.get(0));
    }

    protected static final long getTimestampInMillisecond(final Event event)
    {
        return event.getTimestamp().getTime();
    }

}
