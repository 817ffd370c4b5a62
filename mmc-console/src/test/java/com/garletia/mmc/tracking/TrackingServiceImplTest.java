/*
 * Tests TrackingServiceImpl, which takes client Query and Criterion objects, turns them into the
 * tracking search types, passes them to a TrackingManager and turns the SummaryList it gets back
 * into a TransactionSummaryList. RecordingTrackingManager keeps the last query it receives and
 * answers fixed summaries, with the query's start position as offset and 40 as total count. The
 * tests check the translation field by field, the sorting of results by a named field or by
 * default with optional inversion, and the default match type ids.
 */
package com.garletia.mmc.tracking;

import static org.junit.Assert.assertEquals;

import com.garletia.mmc.Attribute;
import com.garletia.mmc.Criterion;
import com.garletia.mmc.Operator;
import com.garletia.mmc.TransactionSummaryList;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;
import com.garletia.mmc.tracking.search.DefaultMatchTypes;
import com.garletia.mmc.tracking.search.Query;
import com.garletia.mmc.tracking.transaction.LocatedEvent;
import com.garletia.mmc.tracking.transaction.Summary;
import com.garletia.mmc.tracking.transaction.SummaryList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class TrackingServiceImplTest {

    /** Answers the given summaries and keeps the query it was asked. */
    private static class RecordingTrackingManager implements TrackingManager {
        /**
         * Arrays.asList keeps constructor order, so any other order seen in results is the
         * service's own sorting.
         */
        private final List<Summary> summaries;
        private Query query;

        RecordingTrackingManager(Summary... summaries) {
            this.summaries = Arrays.asList(summaries);
        }

        public SummaryList search(Query query) {
            // Overwritten on every call; the test reads it after search returns to see what the
            // service sent.
            this.query = query;
            SummaryList list = new SummaryList(summaries);
            // The offset echoes the start position so the test can see it travel back; the total
            // is fixed at 40 whatever the query.
            list.setCountOffset(query.getStartPosition());
            list.setTotalDatabaseCount(40);
            return list;
        }

        /**
         * This method and those below answer empty lists or do nothing.
         */
        public List<LocatedEvent> fetchTransactionDetails(String txId) {
            return Collections.emptyList();
        }

        public void delete(Query query) {
        }

        public List<com.garletia.mmc.tracking.search.Attribute> listTransactionAttributes() {
            return Collections.emptyList();
        }

        public List<com.garletia.mmc.tracking.search.Attribute> listEventAttributes() {
            return Collections.emptyList();
        }

        public List<com.garletia.mmc.tracking.search.Operator> listOperators(com.garletia.mmc.tracking.search.Attribute attribute) {
            return Collections.emptyList();
        }
    }

    /**
     * Summaries differ only in id, start minute (10:xx on one day) and processing time, so each
     * sort key gives a distinct order.
     */
    private static Summary summary(String id, int minute, long processingTime) {
        return new Summary(id, null, "app", new Transaction.Status("OK", 1),
                new GregorianCalendar(2013, Calendar.JANUARY, 1, 10, minute), processingTime);
    }

    private static List<String> ids(TransactionSummaryList list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getTransactionSummaries().size(); i++) {
            ids.add(list.getTransactionSummaries().get(i).getId());
        }
        return ids;
    }

    @Test
    public void clientQueryIsTranslatedForTheManager() {
        RecordingTrackingManager manager = new RecordingTrackingManager();
        TrackingServiceImpl service = new TrackingServiceImpl(manager);
        Criterion criterion = new Criterion(new Attribute("applicationName", Attribute.Type.STRING, true, new ArrayList<String>()),
                new Operator("contains", Operator.Arity.BINARY), "orders");

        // The two ints are the start position 20 and the maximum of 10 results, as the assertions
        // on the recorded query show.
        TransactionSummaryList result = service.search(new com.garletia.mmc.Query(DefaultMatchTypes.ANY.id(), 20, 10,
                Arrays.asList(criterion), new ArrayList<Criterion>()), false, null);

        assertEquals(DefaultMatchTypes.ANY.id(), manager.query.getMatchType().id());
        assertEquals(20, manager.query.getStartPosition());
        assertEquals(10, manager.query.getMaxResults());
        // Only the first transaction criterion is checked: its attribute id and type, operator
        // arity and value must all survive translation.
        com.garletia.mmc.tracking.search.Criterion translated = manager.query.getTransactionCriteria().get(0);
        assertEquals("applicationName", translated.getAttribute().id());
        assertEquals(com.garletia.mmc.tracking.search.Attribute.Type.STRING, translated.getAttribute().getType());
        assertEquals(com.garletia.mmc.tracking.search.Operator.Arity.BINARY, translated.getOperator().getArity());
        assertEquals("orders", translated.getValue());
        // 20 comes back through the manager's setCountOffset, and 40 is its fixed total.
        assertEquals(20, result.getCountOffset());
        assertEquals(Integer.valueOf(40), result.getTotalDatabaseCount());
    }

    @Test
    public void resultsAreSortedByTheRequestedFieldAndMayBeInverted() {
        // Processing times are a=500, b=100, c=900, and start minutes are a=3, b=1, c=2.
        TrackingServiceImpl service = new TrackingServiceImpl(new RecordingTrackingManager(
                summary("a", 3, 500), summary("b", 1, 100), summary("c", 2, 900)));
        com.garletia.mmc.Query query = new com.garletia.mmc.Query(DefaultMatchTypes.ALL.id(), 0, 10,
                new ArrayList<Criterion>(), new ArrayList<Criterion>());

        // Sorting by "processingTime" ascending gives b(100), a(500), c(900); with no field and
        // inverted, the expected a(10:03), c(10:02), b(10:01) is latest start first.
        assertEquals(Arrays.asList("b", "a", "c"), ids(service.search(query, false, "processingTime")));
        assertEquals(Arrays.asList("a", "c", "b"), ids(service.search(query, true, null)));
    }

    @Test
    public void matchTypesDefaultToAllAndAny() {
        // The expected match type ids are "all" then "any", in that order.
        assertEquals(Arrays.asList("all", "any"), new TrackingServiceImpl(new RecordingTrackingManager()).listMatchTypes());
    }
}
