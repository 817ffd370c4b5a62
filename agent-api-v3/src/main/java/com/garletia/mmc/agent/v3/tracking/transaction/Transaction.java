package com.garletia.mmc.agent.v3.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.Event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * A {@link Transaction} is one or more correlated {@link Event}s, i.e, events that belong together.
 * </p>
 * 
 */
public class Transaction implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * An open set of statuses rather than an enum, so callers can define their own with any label.
	 */
	public static class Status implements Comparable<Status>, Serializable {
		private static final long serialVersionUID = 1L;
        private final String label;
        private final int ordinal;

        /**
         * The ordinal is not range-checked; any int, including a negative one, is accepted.
         */
        public Status(String label, int ordinal) {
            if (label == null) {
				throw new IllegalArgumentException("null label");
            }
            this.label = label;
            this.ordinal = ordinal;
        }

        public final String getLabel() {
            return label;
        }

        public final int getOrdinal() {
            return ordinal;
        }

        @Override
        public int compareTo(Status other) {
            // Orders by ordinal alone; the label is ignored, so two statuses with equal ordinals
            // compare as 0. A null other throws NullPointerException.
            return Integer.valueOf(ordinal).compareTo(other.ordinal);
        }
    }

    private final String id;
    private final String customId;
    private final Status status;
    private final String applicationName;
    private final Calendar firstTimestamp;
    private final Calendar lastTimestamp;
    private final List<Event> events;

    /**
     * <p>
     * Constructor for {@link Transaction}.
     * </p>
     * 
     * @param id
     *        this {@link Transaction}'s unique identifier; must not be {@code null}
     * @param status
     *        this {@link Transaction}'s status; must not be {@code null}
     * @param firstTimestamp
     *        the {@link Transaction}'s first timestamp, i.e., the timestamp of its first {@link Event}; must
     *        not be {@code null}
     * @param lastTimestamp
     *        the {@link Transaction}'s last timestamp, i.e., the timestamp of its last {@link Event}; must
     *        not be {@code null}
     */
    public Transaction(String id, String customId, Status status, String applicationName, Calendar firstTimestamp, Calendar lastTimestamp) {
        // Delegates with an empty event list, so getEvents() returns an empty list, never null.
        this(id, customId, status, applicationName, firstTimestamp, lastTimestamp, Collections.<Event> emptyList());
    }

    /**
     * Only customId and applicationName may be null; every other argument is rejected with
     * IllegalArgumentException.
     */
    public Transaction(String id, String customId, Status status, String applicationName, Calendar firstTimestamp, Calendar lastTimestamp, List<Event> events) {
        if (id == null) {
            throw new IllegalArgumentException("null id");
        }
        if (status == null) {
            throw new IllegalArgumentException("null status");
        }
        if (firstTimestamp == null) {
            throw new IllegalArgumentException("null firstTimestamp");
        }
        if (lastTimestamp == null) {
            throw new IllegalArgumentException("null lastTimestamp");
        }
        if (events == null) {
            throw new IllegalArgumentException("null events");
        }
        
        this.id = id;
        this.customId = customId;
        this.status = status;
        this.applicationName = applicationName;
        // Calendars are kept by reference, so mutating the passed instance later changes this
        // transaction's timestamps and processing time.
        this.firstTimestamp = firstTimestamp;
        this.lastTimestamp = lastTimestamp;
        // Copies the list so later changes to the caller's list don't reach this transaction; the
        // Event objects themselves are shared.
        this.events = new ArrayList<Event>(events);
    }

    /**
     * <p>
     * Get this {@link Transaction}'s unique identifier.
     * </p>
     * 
     * @return this {@link Transaction}'s unique identifier; never {@code null}
     */
    public final String getId() {
        return this.id;
    }
    
    /**
     * <p>
     * Get this {@link Transaction}'s custom identifier. Might be {@code null}.
     * </p>
     * 
     * @return this {@link Transaction}'s custom identifier.
     */
    public final String getCustomId() {
    	return this.customId;
    }

    /**
     * <p>
     * Get this {@link Transaction}'s status.
     * </p>
     * 
     * @return this {@link Transaction}'s status; never {@code null}
     */
    public final Status getStatus() {
        return this.status;
    }

    /**
     * <p>
     * Get this {@link Transaction}'s application name.
     * </p>
     * 
     * @return this {@link Transaction}'s application name.
     */
    public final String getApplicationName() {
    	return this.applicationName;
    }

    /**
     * <p>
     * Get the timestamp of this {@link Transaction}'s first {@link Event}.
     * </p>
     * 
     * @return the timestamp of this {@link Transaction}'s first {@link Event}; never {@code null}
     */
    public final Calendar getFirstTimestamp() {
        return this.firstTimestamp;
    }

    /**
     * <p>
     * Get the timestamp of this {@link Transaction}'s last {@link Event}.
     * </p>
     * 
     * @return the timestamp of this {@link Transaction}'s last {@link Event}; never {@code null}
     */
    public final Calendar getLastTimestamp() {
        return this.lastTimestamp;
    }

    /**
     * <p>
     * Get this {@link Transaction}'s {@link Event}s.
     * </p>
     * 
     * @return this {@link Transaction}'s {@link Event}s; never {@code null}
     */
    public final List<Event> getEvents() {
        // Read-only view over the internal copy; mutators throw UnsupportedOperationException.
        return Collections.unmodifiableList(this.events);
    }

    /**
     * <p>
     * Get the {@link Transaction}'s processing time, computed from its first and last {@link Event}s.
     * </p>
     * 
     * @return the {@link Transaction}'s processing time, in milliseconds
     */
    public final long getProcessingTime() {
        // Order is never checked, so last before first yields a negative value. For example, first
        // at 1000 ms and last at 1250 ms gives 250.
        return this.getLastTimestamp().getTimeInMillis() - this.getFirstTimestamp().getTimeInMillis();
    }

}
