package com.garletia.mmc.agent.v3.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.event.Event;

import java.util.List;

/**
 * Returns null when the events don't form a transaction; check before constructing a Transaction,
 * which rejects a null status.
 */
public interface StatusExtractor {

    /**
     * <p>
     * Extract a {@link Transaction.Status} from the given {@link List} of {@link Event}s.
     * </p>
     * 
     * @param events
     *        the {@link List} of {@link Event}s from which to extract a {@link Transaction.Status}
     * @return the extracted {@link Transaction.Status} if the given {@link List} of {@link Event}s could be analyzed as
     *         being part of a {@link Transaction}; {@code null} otherwise
     */
    Transaction.Status extract(List<Event> events);

}
