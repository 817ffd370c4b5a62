/*
 * Checks how DefaultGroupingStrategy turns a flat list of one application's tracking events into
 * transactions. It makes one transaction per message id, in the order each id first appears, with
 * a status derived from the events and an optional custom id taken from event properties. The
 * strategy is built with the default id and status extractors. The event helper makes events that
 * differ only in message id and type.
 */
package com.garletia.mmc.agent.tracking.transaction;

import static org.junit.Assert.assertEquals;

import com.garletia.mmc.agent.v3.tracking.event.DefaultProperties;
import com.garletia.mmc.agent.v3.tracking.event.DefaultTypes;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultGroupingStrategyTest {

    private final DefaultGroupingStrategy strategy = new DefaultGroupingStrategy(new DefaultIdExtractor(), new DefaultStatusExtractor());

    private Event event(String messageId, DefaultTypes type) {
        return new Event(this, "step", new Type(type.id()), Calendar.getInstance(), messageId, "orders");
    }

    @Test
    public void eventsAreGroupedByMessageInOrderOfArrival() {
        // Trace: m1, m2, m1 gives two transactions, with m1 first holding both of its events and
        // m2 second.
        List<Transaction> transactions = strategy.group("app", Arrays.asList(
            event("m1", DefaultTypes.INBOUND_ENDPOINT), event("m2", DefaultTypes.INBOUND_ENDPOINT), event("m1", DefaultTypes.MESSAGE_PROCESSOR_END)));

        assertEquals(2, transactions.size());
        assertEquals("m1", transactions.get(0).getId());
        assertEquals(2, transactions.get(0).getEvents().size());
        assertEquals("app", transactions.get(1).getApplicationName());
    }

    @Test
    public void aTransactionWithAnExceptionFailedOtherwiseItCompleted() {
        List<Transaction> transactions = strategy.group("app", Arrays.asList(
            event("m1", DefaultTypes.INBOUND_ENDPOINT), event("m1", DefaultTypes.EXCEPTION), event("m2", DefaultTypes.INBOUND_ENDPOINT)));

        // The m1 transaction holds an EXCEPTION event, so it failed; m2 has none, so it completed.
        // Statuses are compared by label.
        assertEquals(DefaultStatuses.FAILED.create().getLabel(), transactions.get(0).getStatus().getLabel());
        assertEquals(DefaultStatuses.COMPLETED.create().getLabel(), transactions.get(1).getStatus().getLabel());
    }

    @Test
    public void customIdComesFromTheFirstEventCarryingOne() {
        // Only the second m1 event carries the CUSTOM_TRANSACTION_ID property. Its value still
        // becomes the transaction's custom id, even though the first event has none.
        Event custom = new Event(this, "step", new Type(DefaultTypes.CUSTOM.id()), Calendar.getInstance(), "m1", "orders",
            Collections.singletonMap(DefaultProperties.CUSTOM_TRANSACTION_ID.name(), "order-42"));
        List<Transaction> transactions = strategy.group("app", Arrays.asList(event("m1", DefaultTypes.INBOUND_ENDPOINT), custom));
        assertEquals("order-42", transactions.get(0).getCustomId());
    }
}
