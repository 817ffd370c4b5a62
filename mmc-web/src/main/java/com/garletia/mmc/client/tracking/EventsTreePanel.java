package com.garletia.mmc.client.tracking;

/**
 * How the events of a transaction pair up, as the event views show them.
 */
public final class EventsTreePanel {

    /**
     * Only a holder for the two enums below, so it is never instantiated.
     */
    private EventsTreePanel() {
    }

    /** What an event is in its transaction. */
    public enum Type {
        /** An event that neither opens nor closes a pair. */
        STANDALONE,
        /** An event that opens or closes a pair whose other half is missing (the step did not complete). */
        LONELY,
        /** An event whose pair is complete. */
        PAIRED
    }

    /** Where the other half of an event's pair is. */
    public enum Position {
        /** Right before or after it. */
        ADJACENT,
        /** Further away, with other events between them. */
        NON_ADJACENT
    }
}
