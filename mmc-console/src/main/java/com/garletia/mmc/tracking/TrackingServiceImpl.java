/*
 * Adapts the console's tracking API to the TrackingManager. Queries, attributes and operators are
 * converted into the search package's types, passed to the manager, and its results are converted
 * back into console DTOs. Match types are fixed at construction, taken either from
 * DefaultMatchTypes or from the caller, and only their ids are exposed. search asks the manager
 * for an ordered page and sorts that page again in memory. It reverses the page for descending
 * order and copies the paging counts into the result. Enum values cross between the two layers by
 * name, so the paired enums must share their constant names.
 */
package com.garletia.mmc.tracking;

import com.garletia.mmc.Attribute;
import com.garletia.mmc.Criterion;
import com.garletia.mmc.Event;
import com.garletia.mmc.Operator;
import com.garletia.mmc.Query;
import com.garletia.mmc.TransactionSummary;
import com.garletia.mmc.TransactionSummaryList;
import com.garletia.mmc.tracking.search.DefaultMatchTypes;
import com.garletia.mmc.tracking.search.MatchType;
import com.garletia.mmc.tracking.transaction.LocatedEvent;
import com.garletia.mmc.tracking.transaction.Summary;
import com.garletia.mmc.tracking.transaction.SummaryList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class TrackingServiceImpl implements TrackingService {
    protected TrackingManager trackingManager;
    /**
     * Kept by reference, not copied, so later changes to the caller's list show up in
     * listMatchTypes.
     */
    private final List<MatchType> matchTypes;

    private static List<MatchType> defaultMatchTypes() {
        final List<MatchType> matchTypes = new LinkedList<MatchType>();
        // One MatchType is built for each DefaultMatchTypes constant, in declaration order.
        for (final DefaultMatchTypes matchType : DefaultMatchTypes.values()) {
            matchTypes.add(new MatchType(matchType.id()));
        }
        return matchTypes;
    }

    /**
     * Constructor using default matchType list
     *
     * @param trackingManager Tracking manager
     *
     */
    public TrackingServiceImpl(final TrackingManager trackingManager) {
        this(trackingManager, defaultMatchTypes());
   }

    /**
     * Constructor with match type list
     *
     * @param trackingManager Tracking manager
     * @param matchTypes Match types
     *
     */
    public TrackingServiceImpl(final TrackingManager trackingManager, final List<MatchType> matchTypes) {

        // Only matchTypes is checked. An empty list is accepted and makes listMatchTypes return no
        // ids.
        if (matchTypes == null) { throw new IllegalArgumentException("null matchTypes"); }

        this.trackingManager = trackingManager;
        this.matchTypes = matchTypes;
    }

    /**
     * Returns the trackingManager.
     * @return TrackingManager
     */
    protected TrackingManager getTrackingManager()
    {
        return trackingManager;
    }

    protected MatchType toDTO(final String matchType) {
        // The string is wrapped as it is, with no check against the configured matchTypes.
        return new MatchType(matchType);
    }

    protected List<com.garletia.mmc.tracking.search.Criterion> toCriterionDTOs(final List<Criterion> criteria) {
        final List<com.garletia.mmc.tracking.search.Criterion> dtos = new LinkedList<com.garletia.mmc.tracking.search.Criterion>();
        for (final Criterion criterion : criteria) {
            // The raw value is kept; attribute and operator go through the toDTO overloads below,
            // which map type and arity by enum name.
            dtos.add(new com.garletia.mmc.tracking.search.Criterion(toDTO(criterion.getAttribute()), toDTO(criterion.getOperator()), criterion.getValue()));
        }
        return dtos;
    }

    protected final List<Event> toDTOs(final List<LocatedEvent> events) {
        final List<Event> dtos = new ArrayList<Event>(events.size());
        for (final LocatedEvent event : events) {
            dtos.add(toDTO(event, event.getEvent().getProperties()));
        }
        return dtos;
    }

    protected Event toDTO(final LocatedEvent event, final Map<String,String> properties) {
        // The timestamp is flattened to epoch milliseconds, and the event type to its enum name.
        return new Event(event.getEvent().getName(), event.getEvent().getType().name(), event.getEvent().getTimestamp().getTime(), event.getEvent().getMessageId(), event.getServerId(), event.getServerName(), event.getEvent().getFlowName(), properties);
    }

    public final List<String> listMatchTypes() {
        final List<String> matchTypes = new LinkedList<String>();
        for (final MatchType matchType : this.matchTypes) {
            matchTypes.add(matchType.id());
        }
        return matchTypes;
    }

    protected final Attribute asDTO(final com.garletia.mmc.tracking.search.Attribute attribute, final boolean transaction) {
        // The flag records whether the attribute came from the transaction or the event list, and
        // samples are copied into a new list. The type maps via toString and valueOf, which throws
        // IllegalArgumentException if the console enum lacks that constant.
        return new Attribute(attribute.id(), Attribute.Type.valueOf(attribute.getType().toString()), transaction, new LinkedList<String>(attribute.getSamples()));
    }

    protected final Operator asDTO(final com.garletia.mmc.tracking.search.Operator operator) {
        return new Operator(operator.id(), Operator.Arity.valueOf(operator.getArity().toString()));
    }

    protected final com.garletia.mmc.tracking.search.Attribute toDTO(final Attribute attribute) {
        // In this direction name() is used, so the console constant must exist in the search Type
        // enum.
        return new com.garletia.mmc.tracking.search.Attribute(attribute.getName(), com.garletia.mmc.tracking.search.Attribute.Type.valueOf(attribute.getType().name()));
    }

    protected final com.garletia.mmc.tracking.search.Operator toDTO(final Operator operator) {
        return new com.garletia.mmc.tracking.search.Operator(operator.id(), com.garletia.mmc.tracking.search.Operator.Arity.valueOf(operator.getArity().name()));
    }

    protected final List<Attribute> asDTOs(final List<com.garletia.mmc.tracking.search.Attribute> attributes, final boolean transaction) {
        final List<Attribute> dtos = new LinkedList<Attribute>();
        for (final com.garletia.mmc.tracking.search.Attribute attribute : attributes) {
            dtos.add(asDTO(attribute, transaction));
        }
        return dtos;
    }

    protected final List<Operator> asDTOs(final List<com.garletia.mmc.tracking.search.Operator> operators) {
        final List<Operator> dtos = new LinkedList<Operator>();
        for (final com.garletia.mmc.tracking.search.Operator operator : operators) {
            dtos.add(asDTO(operator));
        }
        return dtos;
    }

    public final List<Attribute> listTransactionAttributes() {
        return asDTOs(trackingManager.listTransactionAttributes(), true);

    }

    public List<Attribute> listEventAttributes() {
        return asDTOs(trackingManager.listEventAttributes(), false);
    }

    public List<Operator> listOperators(Attribute attribute) {
        // The console attribute is turned back into the search type before the manager is asked
        // for its operators.
        return asDTOs(trackingManager.listOperators(toDTO(attribute)));
    }

    @SuppressWarnings("cast")
    public TransactionSummaryList search(final Query query,final Boolean inverse, final String sortField) {
        com.garletia.mmc.tracking.search.Query trackingQuery = toDTO(query);
        // the repository orders all the matches, so that each page holds its part of that order
        String orderField = sortField == null ? "timestamp" : "statusLabel".equals(sortField) ? "statusOrdinal" : sortField;
        // inverse is unboxed here and chooses DESC when true, so it must not be null.
        trackingQuery.setOrderBy(Collections.singletonList(ImmutablePair.of(orderField, inverse ? "DESC" : "ASC")));
        SummaryList summaries = getTrackingManager().search(trackingQuery);
        List<Summary> summaryList = summaries.getSummaries();
        //Sort the list
        Collections.sort(summaryList, new Comparator<Summary>()
            {
                public int compare(final Summary s1, final Summary s2)
                {
                    // Here statusLabel compares Status objects with compareTo rather than
                    // ordinals. An unknown or null sortField falls through to timestamp.
                    if ("statusLabel".equals(sortField)) {
                        return s1.getStatus().compareTo(s2.getStatus());
                    } else if ("applicationName".equals(sortField)) {
                        return s1.getApplicationName().compareTo(s2.getApplicationName());
                    } else if ("processingTime".equals(sortField)) {
                        return new Long(s1.getProcessingTime()).compareTo((Long)s2.getProcessingTime());
                    } else if ("timestamp".equals(sortField)) {
                        return s1.getTimestamp().compareTo(s2.getTimestamp());
                    } else if ("id".equals(sortField)) {
                        return s1.getId().compareTo(s2.getId());
                    } else {
                        return s1.getTimestamp().compareTo(s2.getTimestamp()); //sort by timestamp by default
                    }
                }
            });

        //Invert list order
        if (inverse) {
            // Reversing the ascending sort gives descending order, matching the DESC sent to the
            // repository.
            Collections.reverse(summaryList);
        }
        return toSummaryDTOs(summaries);
    }

    public List<Event> fetchDetails(String id) {
        // Transaction details are converted exactly like toDTOs does: each event carries its own
        // properties and its server id and name.
        return toMuleDTOs(getTrackingManager().fetchTransactionDetails(id));
    }

    protected com.garletia.mmc.tracking.search.Query toDTO(final Query query) {
        // Start position and max results pass straight through, so the manager does the paging.
        // Transaction and event criteria are converted separately.
        return new com.garletia.mmc.tracking.search.Query(toDTO(query.getMatchType()), query.getStartPosition(), query.getMaxResults(), toCriterionDTOs(query.getTransactionCriteria()), toCriterionDTOs(query.getEventCriteria()));
    }

    protected final List<Event> toMuleDTOs(final List<LocatedEvent> list) {
        final List<Event> dtos = new ArrayList<Event>(list.size());
        for (final LocatedEvent event : list) {
            dtos.add(toDTO(event, event.getEvent().getProperties()));
        }
        return dtos;
    }

    protected final TransactionSummaryList toSummaryDTOs(final SummaryList summaries) {
        final List<TransactionSummary> dtos = new ArrayList<TransactionSummary>(summaries.getSummaries().size());
        for (final Summary summary : summaries.getSummaries()) {
            dtos.add(toSummaryDTO(summary));
        }
        final TransactionSummaryList result = new TransactionSummaryList(dtos);
        // countOffset and totalDatabaseCount are copied so the console can page through the whole
        // match count, not just this page.
        result.setCountOffset(summaries.getCountOffset());
        result.setTotalDatabaseCount(summaries.getTotalDatabaseCount());
        return result;
    }

    protected TransactionSummary toSummaryDTO(final Summary summary) {
        // Status is sent both as its label and as its ordinal, and the timestamp as epoch
        // milliseconds.
        return new TransactionSummary(summary.getId(), summary.getCustomId(), summary.getApplicationName(), summary.getTimestamp().getTime(), summary.getProcessingTime(), summary.getStatus().getLabel(), summary.getStatus().getOrdinal());
    }

}
