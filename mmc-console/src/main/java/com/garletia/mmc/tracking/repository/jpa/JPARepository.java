/*
 * Stores tracked transactions and their events through JPA and answers searches over them. The
 * persist method writes incoming transactions as summary and event entities, merging into a
 * summary that already exists. The search and countTotal methods turn a search query's criteria
 * into criteria-API predicates: transaction criteria apply directly to the summary root, and event
 * criteria become correlated EXISTS subqueries over events and their property map. The list
 * methods describe the searchable attributes and their operators, read from the JPA metamodel and
 * from the distinct property keys, optionally with sample values. When metadata caching is on, a
 * background thread refills the attribute and sample caches that these list methods then read.
 */
package com.garletia.mmc.tracking.repository.jpa;

import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;
import com.garletia.mmc.tracking.repository.Repository;
import com.garletia.mmc.tracking.repository.jpa.entities.EventEntity;
import com.garletia.mmc.tracking.repository.jpa.entities.EventEntity_;
import com.garletia.mmc.tracking.repository.jpa.entities.TransactionSummaryEntity;
import com.garletia.mmc.tracking.search.Attribute;
import com.garletia.mmc.tracking.search.Criterion;
import com.garletia.mmc.tracking.search.DefaultMatchTypes;
import com.garletia.mmc.tracking.search.DefaultOperators;
import com.garletia.mmc.tracking.search.MatchType;
import com.garletia.mmc.tracking.search.Operator;
import com.garletia.mmc.tracking.transaction.LocatedEvent;
import com.garletia.mmc.tracking.transaction.Summary;
import com.garletia.mmc.util.Calendars;
import com.garletia.mmc.util.Durations;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class JPARepository implements Repository {

    private static final Log logger = LogFactory.getLog(JPARepository.class.getName());

    /**
     * Name of the summary attribute that filterTransactionAttributes reports as DURATION, matched
     * case-insensitively, instead of the type derived from its Java type.
     */
    private static final String TRANSACTION_PROCESSING_TIME_ATTRIBUTE = "processingTime";
    /**
     * Native query that lists each distinct event property key; each returned key becomes a
     * searchable STRING event attribute.
     */
    private static final String SELECT_PROPKEYS_SQLQUERY_DEFAULT = "SELECT DISTINCT t1.PROPKEY FROM EVENT_PROPERTIES t1";
    private String selectPropkeysSqlquery = SELECT_PROPKEYS_SQLQUERY_DEFAULT;
    /**
     * Native delete for property rows whose event belongs to a summary with a timestamp before the
     * bound parameter ?1; deleteOlderThan runs it before the events and summaries it joins through
     * are deleted.
     */
    public static final String DELETE_PROPERTIES_OLDER_THAN_NATIVE_QUERY_DEFAULT = "DELETE FROM EVENT_PROPERTIES p where p.id in (select e.id from EVENTS e where e.transaction_id in (select t.id from TRANSACTION_SUMMARIES t where t.timestamp < ?1))";
    private transient String deletePropertiesOlderThanNativeQuery = DELETE_PROPERTIES_OLDER_THAN_NATIVE_QUERY_DEFAULT;
    @PersistenceContext private EntityManager entityManager;

    /**
     * Upper bound on sample values fetched per attribute; passed as the maxResults of the sample
     * queries.
     */
    private final int samplesCount;
    private static final int DEFAULT_SAMPLES_COUNT = 5;
    /**
     * Kept from the constructor but not read by any method here.
     */
    private final int metaDataCount;
    private static final int DEFAULT_META_DATA_COUNT = 5;
    /**
     * True only when loadAttributeSamples is also true; see the constructor.
     */
    private final boolean enableMetaDataCaching;
    /**
     * Delays in seconds for the refresher: the first run starts at once, and each later run starts
     * 300 seconds after the previous one finishes.
     */
    private static final long METADATA_REFRESHING_STARTUP_DELAY = 0;
    private static final long METADATA_REFRESHING_DELAY = 300;
    private ScheduledFuture<?> metaDataRefreshingFuture = null;
    /**
     * Filled only by refreshMetaDatas; listEventAttributes returns this same list object when
     * caching is on.
     */
    private final List<Attribute> cachedEventAttributes = new LinkedList<>();
    /**
     * Samples keyed by attribute name only, so transaction and event attributes with the same name
     * share one entry.
     */
    private ConcurrentMap<String, List<String>> cachedAttributeSamples = new ConcurrentHashMap<>();
    /**
     * SimpleDateFormat keeps parse state, which is why parseCalendar is synchronized.
     */
    private final DateFormat calendarFormat = new SimpleDateFormat("y-M-d");
    private static String EXCEPTION_DETAILS_TRUNCATION_LENGTH_PROPERTY = "max.exception.details.length"; 
    /**
     * Maximum length handed to each EventEntity for its exception details; 8000 unless overridden
     * by setRepositoryCustomSettings.
     */
    private int exceptionDetailsTruncationLength = 8000;
    private final boolean loadAttributeSamples;

    public JPARepository() {
    	// Defaults: no caching, five samples, five metadata entries, no sample loading.
    	this(false, DEFAULT_SAMPLES_COUNT, DEFAULT_META_DATA_COUNT, false);
    }

    public JPARepository(final boolean enableMetaDataCaching, final int samplesCount, final int metaDataCount, final boolean loadAttributeSamples) {
        // Caching only serves sample data, so it is forced off whenever samples are not loaded;
        // for example (true, 5, 5, false) leaves caching off.
        this.enableMetaDataCaching = loadAttributeSamples ? enableMetaDataCaching : false;
    	this.samplesCount = samplesCount;
        this.metaDataCount = metaDataCount;
        this.loadAttributeSamples = loadAttributeSamples;
    }

    
    protected final EntityManager getEntityManager() {
        return entityManager;
    }

    final void setEntityManager(final EntityManager em) {
        entityManager = em;
    }

    /**
     * Lazily filled caches read through the double-checked getters below; volatile makes a value
     * published inside the synchronized block visible to threads that skip the lock.
     */
    private volatile CriteriaBuilder cb = null;
    private volatile List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> transactionAttributes = null;
    private volatile List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> eventAttributes = null;

    /**
     * Returns the entity manager's builder, fetched once; the second null check under the lock
     * stops two threads that both saw null from each assigning it.
     */
    protected final CriteriaBuilder getCriteriaBuilder() {
        CriteriaBuilder result = cb;

        if (result == null) {
            synchronized (this) {
                result = cb;

                if (result == null) {
                    cb = result = entityManager.getCriteriaBuilder();
                }
            }
        }
        return result;
    }

    /**
     * Computes the searchable event attributes once, from the EventEntity metamodel, dropping ids,
     * unmapped Java types and the attribute named type.
     */
    private final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> getEventAttributes() {
        List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> result = eventAttributes;

        if (result == null) {
            synchronized (this) {
                result = eventAttributes;
                if (result == null) {
                    eventAttributes = result = filterEventAttributes(extractAttributes(getEntityManager().getMetamodel().entity(EventEntity.class)));
                }
            }
        }
        return result;
    }

    /**
     * Computes the searchable summary attributes once, dropping ids, unmapped Java types and
     * statusOrdinal, and retyping processingTime as DURATION.
     */
    private final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> getTransactionAttributes() {
        List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> result = transactionAttributes;

        if (result == null) {
            synchronized (this) {
                result = transactionAttributes;
                if (result == null) {
                    transactionAttributes = result = filterTransactionAttributes(extractAttributes(getEntityManager().getMetamodel().entity(TransactionSummaryEntity.class)));
                }
            }
        }
        return result;
    }

    /**
     * Runs after injection so the first refresh can use the entity manager; does nothing unless
     * caching is enabled.
     */
    @PostConstruct
    protected final void startMetaDataRefreshingThread() {
        if (enableMetaDataCaching) {
            metaDataRefreshingFuture = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(final Runnable r) {
                    // Daemon threads at minimum priority keep the refresher from holding the JVM
                    // open at shutdown or competing with request threads.
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.setDaemon(true);
                    thread.setName(JPARepository.class.getSimpleName() + " MetaData refresher");
                    return thread;
                }

            }).scheduleWithFixedDelay(new Runnable() {

                @Override
                public void run() {
                    // The catch keeps the schedule alive: with scheduleWithFixedDelay, an
                    // exception escaping run would suppress every later run.
                    try {
                        refreshMetaDatas();
                    } catch (Exception e) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("Exception while refreshing MetaData: " + e.toString());
                        }
                    }
                }
            }, METADATA_REFRESHING_STARTUP_DELAY, METADATA_REFRESHING_DELAY, TimeUnit.SECONDS);
        }
    }

    /**
     * Cancels with interruption so a refresh in progress can stop; only the scheduled task is
     * cancelled here.
     */
    @PreDestroy
    protected final void stopMetaDataRefreshingThread() {
        if (metaDataRefreshingFuture != null) {
            metaDataRefreshingFuture.cancel(true);
        }
    }

    /**
     * Reads max.exception.details.length from the given settings. An absent property leaves the
     * current value, and a non-numeric value resets it to 8000; for example "4000" sets 4000 and
     * "abc" sets 8000.
     */
    public void setRepositoryCustomSettings(final Properties repositoryCustomSettings) {
    	String exceptionDetailsTruncationLengthStr = repositoryCustomSettings.getProperty(EXCEPTION_DETAILS_TRUNCATION_LENGTH_PROPERTY);
    	if (exceptionDetailsTruncationLengthStr != null) {
    		try {
    			exceptionDetailsTruncationLength = Integer.valueOf(exceptionDetailsTruncationLengthStr);
    		} catch (NumberFormatException e) {
    			exceptionDetailsTruncationLength = 8000;
    			logger.debug("Ignoring exception details truncation length setting, property was probably not specified therefore default will be kept", e);
    		}
    	}
    }
    

    /**
     * Synchronized so two refreshes cannot interleave their clear-and-refill of the shared caches;
     * readers may still see the caches empty between the clear and the refill.
     */
    protected final synchronized void refreshMetaDatas() {
        cachedEventAttributes.clear();
        cachedAttributeSamples.clear();

        // Sample entries for summary attributes come first; an event attribute with the same name
        // later overwrites the entry in the shared map.
        for (SingularAttribute<?, ?> attribute : getEntityManager().getMetamodel().entity(TransactionSummaryEntity.class).getSingularAttributes()) {
            if (attribute.isId()) {
                continue;
            }

            // Unlike extractAttributes, unmapped types are not skipped here; fetchSamples returns
            // an empty list for them because the type is neither an enum nor STRING.
            Attribute.Type type = toType(attribute);
            cachedAttributeSamples.put(attribute.getName(), fetchSamples(attribute, type, samplesCount));
        }

        for (SingularAttribute<?, ?> attribute : getEntityManager().getMetamodel().entity(EventEntity.class).getSingularAttributes()) {
            if (attribute.isId()) {
                continue;
            }

            Attribute.Type type = toType(attribute);
            cachedAttributeSamples.put(attribute.getName(), fetchSamples(attribute, type, samplesCount));
        }

        // Event attributes are rebuilt last so populateWithSamples, reached through
        // fetchEventAttributes with caching on, reads the samples just stored above.
        cachedEventAttributes.addAll(fetchEventAttributes());
    }

    /**
     * Maps a JPA attribute's Java type to a search type. Enums become ENUM; String becomes STRING,
     * except exceptionDetails, which becomes LONG_STRING; any primitive or Number subtype becomes
     * NUMBER; Calendar becomes DATE. Any other type returns null, which callers treat as not
     * searchable.
     */
    protected Attribute.Type toType(final javax.persistence.metamodel.Attribute<?, ?> attribute) {
        Class<?> type = attribute.getJavaType();

        if (type.isEnum()) {
            return Attribute.Type.ENUM;
        } else if (type.equals(String.class)) {
        	if ("exceptionDetails".equals(attribute.getName())) {
        		return Attribute.Type.LONG_STRING;
        	} else {
        		return Attribute.Type.STRING;
        	}
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            return Attribute.Type.NUMBER;
        } else if (type.equals(Calendar.class)) {
            return Attribute.Type.DATE;
        } else {
            return null;
        }
    }

    /**
     * Keeps every non-id singular attribute that toType can map, paired with its type, in the
     * order the metamodel returns them.
     */
    protected final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> extractAttributes(final EntityType<?> entityType) {
        List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> filteredAttributes = new LinkedList<>();

        for (SingularAttribute<?, ?> attribute : entityType.getSingularAttributes()) {
            if (attribute.isId()) {
                continue;
            }

            Attribute.Type type = toType(attribute);
            if (type == null) {
                continue;
            }

            filteredAttributes.add(new ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>(attribute, type));
        }

        return filteredAttributes;
    }

    /**
     * With caching on, samples come only from the map filled by refreshMetaDatas, and an attribute
     * not yet refreshed gets an empty list; with caching off, one query per attribute runs on
     * every call.
     */
    private List<Attribute> populateWithSamples(final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> attributes) {
        List<Attribute> sampledattribs = new LinkedList<>();
        for (ImmutablePair<SingularAttribute<?, ?>, Attribute.Type> attribpair :  attributes) {
            SingularAttribute<?, ?> attribute = attribpair.getLeft();
            Attribute.Type type = attribpair.getRight();
            List<String> samples;
            if (enableMetaDataCaching) {
                List<String> cachedSamples = cachedAttributeSamples.get(attribute.getName());
                samples = (cachedSamples != null) ? cachedSamples : new LinkedList<String>();
            } else {
                samples = fetchSamples(attribute, type, samplesCount);
            }
            sampledattribs.add(new Attribute(attribute.getName(), type, samples));
        }
        return sampledattribs;
    }

    /**
     * Same conversion without any sample query; every attribute gets an empty sample list.
     */
    private List<Attribute> convertToAttributes(final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> attributes) {
        List<Attribute> convertedAttribs = new LinkedList<>();
        for (ImmutablePair<SingularAttribute<?, ?>, Attribute.Type> attribpair :  attributes) {
            SingularAttribute<?, ?> attribute = attribpair.getLeft();
            Attribute.Type type = attribpair.getRight();
            List<String> samples = new LinkedList<>();
            convertedAttribs.add(new Attribute(attribute.getName(), type, samples));
        }
        return convertedAttribs;
    }

    /**
     * Counterpart of convertToAttributes for property keys, which are plain names rather than
     * metamodel attributes.
     */
    private List<Attribute> convertMetasToAttributes(final List<ImmutablePair<String, Attribute.Type>> attributes) {
        List<Attribute> convertedAttribs = new LinkedList<>();
        for (ImmutablePair<String, Attribute.Type> attribpair :  attributes) {
            String attribute = attribpair.getLeft();
            Attribute.Type type = attribpair.getRight();
            List<String> samples = new LinkedList<>();
            convertedAttribs.add(new Attribute(attribute, type, samples));
        }
        return convertedAttribs;
    }
    
    /**
     * Enum attributes list all their constants and STRING attributes list stored values. Every
     * other type, including DURATION and NUMBER, yields an empty list.
     */
    protected List<String> fetchSamples(final javax.persistence.metamodel.Attribute<?, ?> attribute, final Attribute.Type type, final int samplesCount) {
        List<String> samples = new LinkedList<>();

        if (attribute.getJavaType().isEnum()) {
            try {
                // values is the static method every enum has, so the object passed to invoke is
                // ignored; any reflection failure leaves the list empty.
                Object values = attribute.getJavaType().getMethod("values").invoke(attribute);
                if (values instanceof Object[]) {
                    for (Object value :  (Object[]) values) {
                        samples.add(value.toString());
                    }
                }
            } catch (Exception exception) {
                // Ignore exception
            }
        } else if (Attribute.Type.STRING.equals(type)) {
            // Selects distinct non-null values of the attribute from its declaring entity, sorted
            // ascending, limited to samplesCount rows; with a count of 5 and values c, a, b, null
            // the result is a, b, c.
            CriteriaBuilder builder = getCriteriaBuilder();
            CriteriaQuery<String> query = builder.createQuery(String.class);

            Root<?> root = query.from(attribute.getDeclaringType().getJavaType());
            query.select(root.<String> get(attribute.getName()));
            query.distinct(true);
            query.where(builder.isNotNull(root.get(attribute.getName())));
            query.orderBy(builder.asc(root.get(attribute.getName())));

            for (String sample :  select(query, samplesCount)) {
                samples.add(sample);
            }
        }
        return samples;
    }

    /**
     * Transaction attributes are never read from cachedEventAttributes; only their samples can
     * come from the cache, through populateWithSamples.
     */
    @Override
    public List<Attribute> listTransactionAttributes() {
    	List<Attribute> attributes;
    	if (loadAttributeSamples) {
    		attributes = populateWithSamples(getTransactionAttributes());
    	} else {
    		attributes = convertToAttributes(getTransactionAttributes());
    	}
        return attributes;
    }

    /**
     * Drops statusOrdinal from the searchable list and replaces the pair for processingTime with
     * one typed DURATION so it gets duration parsing and operators.
     */
    private List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> filterTransactionAttributes(final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> attributes) {
        List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> filteredAttributes = new LinkedList<>();
        for (ImmutablePair<SingularAttribute<?, ?>, Attribute.Type> attribute :  attributes) {
            if ("statusOrdinal".equals(attribute.getLeft().getName())) {
                continue;
            }
            if (TRANSACTION_PROCESSING_TIME_ATTRIBUTE.equalsIgnoreCase(attribute.getLeft().getName())) {
                filteredAttributes.add(new ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>(attribute.getLeft(), Attribute.Type.DURATION));
            } else {
                filteredAttributes.add(attribute);
            }
        }
        return filteredAttributes;
    }

	/**
	 * With caching on, returns the shared cached list itself, which refreshMetaDatas clears and
	 * refills in place; otherwise builds a fresh list on each call.
	 */
	@Override
    public final List<Attribute> listEventAttributes() {
        if (enableMetaDataCaching) {
            return cachedEventAttributes;
        } else {
            return fetchEventAttributes();
        }
    }

    /**
     * Mapped event attributes come first, then one STRING attribute per distinct property key
     * returned by the native key query.
     */
    protected final List<Attribute> fetchEventAttributes() {
        List<Attribute> attributes = new LinkedList<>();
        List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> eventAttributes = getEventAttributes();
        List<ImmutablePair<String, Attribute.Type>> propertyAttributes = fetchEventPropertiesAttributes();
        if (loadAttributeSamples) {
            attributes.addAll(populateWithSamples(eventAttributes));
            attributes.addAll(populateMetadataWithSamples(propertyAttributes));
        } else {
        	attributes.addAll(convertToAttributes(eventAttributes));
        	attributes.addAll(convertMetasToAttributes(propertyAttributes));
        }
        return attributes;
    }
    /**
     * Fetches samples per property key on every call; this path never reads
     * cachedAttributeSamples.
     */
    private List<Attribute> populateMetadataWithSamples(
			List<ImmutablePair<String, Attribute.Type>> attributes) {
        List<Attribute> sampledattribs = new LinkedList<>();
        for (ImmutablePair<String, Attribute.Type> attribpair :  attributes) {
            String metaData = attribpair.getLeft();
            Attribute.Type type = attribpair.getRight();
            List<String> samples = fetchMetaDataSamples(metaData, samplesCount);
            sampledattribs.add(new Attribute(metaData, type, samples));
        }
        return sampledattribs;
	}

	/**
	 * Drops the attribute named type from the event attributes offered for search.
	 */
	private List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> filterEventAttributes(final List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> attributes) {
        List<ImmutablePair<SingularAttribute<?, ?>, Attribute.Type>> filteredAttributes = new LinkedList<>();
        for (ImmutablePair<SingularAttribute<?, ?>, Attribute.Type> attribute :  attributes) {
            if ("type".equals(attribute.getLeft().getName())) {
                continue;
            }
            filteredAttributes.add(attribute);
        }

        return filteredAttributes;
    }

    private List<ImmutablePair<String, Attribute.Type>> fetchEventPropertiesAttributes() {
        List<ImmutablePair<String, Attribute.Type>> propertyAttributes = new LinkedList<>();

        // The query text can be replaced through setSelectPropkeysSqlquery; each row is read as a
        // String key.
        final Query query = getEntityManager().createNativeQuery(selectPropkeysSqlquery, String.class);
        final List<String> propkeys = query.getResultList();
        for (String propkey :  propkeys) {
            propertyAttributes.add(new ImmutablePair<String, Attribute.Type>(propkey, Attribute.Type.STRING));
        }
        return propertyAttributes;
    }

    /**
     * Joins events to their properties map and returns the distinct values stored under the given
     * key, ordered descending on the event root, at most count of them.
     */
    protected final List<String> fetchMetaDataSamples(final String metaData, final int count) {
        CriteriaBuilder builder = getCriteriaBuilder();
        CriteriaQuery<String> query = builder.createQuery(String.class);

        final Root<EventEntity> root = query.from(EventEntity.class);
        MapJoin<EventEntity, String, String> join = root.join(EventEntity_.properties);

        query.select(join.<String> value());
        query.where(builder.equal(join.<String> key(), metaData));
        query.distinct(true);
        query.orderBy(builder.desc(root));

        return select(query, count);
    }

    /**
     * Operators offered per attribute type. STRING and LONG_STRING get the text operators, NUMBER
     * gets both empty checks plus every comparison, DATE and DURATION get comparisons only, ENUM
     * gets EQUALS only, and any other type gets an empty list.
     */
    @Override
    public List<Operator> listOperators(final Attribute attribute) {
        List<Operator> operators = new LinkedList<>();
        Attribute.Type type = attribute.getType();

        switch (type) {
            case STRING:
            case LONG_STRING:
            	operators.add(DefaultOperators.EQUALS.create());
                operators.add(DefaultOperators.STARTS_WITH.create());
                operators.add(DefaultOperators.CONTAINS.create());
                operators.add(DefaultOperators.ENDS_WITH.create());
                operators.add(DefaultOperators.IS_EMPTY.create());
                operators.add(DefaultOperators.IS_NOT_EMPTY.create());
                break;
            // No break here: NUMBER continues into the DATE and DURATION case and also receives
            // the five comparison operators.
            case NUMBER:
            	operators.add(DefaultOperators.IS_EMPTY.create());
                operators.add(DefaultOperators.IS_NOT_EMPTY.create());
            case DATE:
            case DURATION:
                operators.add(DefaultOperators.EQUALS.create());
                operators.add(DefaultOperators.GREATER_THAN.create());
                operators.add(DefaultOperators.GREATER_THAN_OR_EQUALS.create());
                operators.add(DefaultOperators.LESS_THAN.create());
                operators.add(DefaultOperators.LESS_THAN_OR_EQUALS.create());
                break;
            // ENUM continues into default, which adds nothing, so ENUM ends with only EQUALS.
            case ENUM:
            	operators.add(DefaultOperators.EQUALS.create());
            default:
                // Intentionally left blank. This is how it works in Java to intentionally ignore an enum type case.
        }

        return operators;
    }

    /**
     * Builds one predicate from an operator id and an already parsed value; ids are compared
     * against the DefaultOperators ids and an unknown id throws IllegalArgumentException. Calendar
     * values for EQUALS, GREATER_THAN_OR_EQUALS, LESS_THAN_OR_EQUALS and GREATER_THAN are widened
     * to whole days, while LESS_THAN compares the value as given.
     */
    protected Predicate createPredicate(final CriteriaBuilder builder, final Path<?> attributePath, final String operatorId, final Object value) {
    	if (DefaultOperators.EQUALS.id().equals(operatorId)) {
    		// A date criterion matches the whole day: the path must lie between
    		// Calendars.beginningOf and Calendars.endOf the given day.
    		if (value instanceof Calendar) {
    			Calendar beginningOfDay = Calendars.beginningOf((Calendar) value);
    			Calendar endOfDay = Calendars.endOf((Calendar) value);
    			return builder.between(((Path<Calendar>) attributePath), beginningOfDay, endOfDay);
    		} else {
    			return builder.equal(attributePath, value);
    		}
    	}
    	
    	if (DefaultOperators.STARTS_WITH.id().equals(operatorId)) {
            // The value is used as a LIKE pattern with a wildcard appended, so any % or _ it
            // contains also act as wildcards.
            return builder.like((Path<String>) attributePath, (String) value + "%");
    	} 
    	
    	if (DefaultOperators.CONTAINS.id().equals(operatorId)) {
    		return builder.like((Path<String>) attributePath, "%" + (String) value + "%");
    	} 
    	
    	if (DefaultOperators.ENDS_WITH.id().equals(operatorId)) {
    		return builder.like((Path<String>) attributePath, "%" + (String) value);
    	} 
    	
    	// The empty checks take no value; callers pass null for operators that are not BINARY.
    	if (DefaultOperators.IS_EMPTY.id().equals(operatorId)) {
    		return builder.isNull((Path<?>) attributePath);
    	} 
    	
    	if (DefaultOperators.IS_NOT_EMPTY.id().equals(operatorId)) {
    		return builder.isNotNull((Path<?>) attributePath);
    	} 
            
    	// For dates, at or after a day means at or after the start of that day.
    	if (DefaultOperators.GREATER_THAN_OR_EQUALS.id().equals(operatorId)) {
    		if (value instanceof Calendar) {
    			return builder.greaterThanOrEqualTo(((Path<Calendar>) attributePath), Calendars.beginningOf((Calendar) value));
    		} else {
    			return builder.greaterThanOrEqualTo(((Path<? extends Comparable>) attributePath), (Comparable) value);
    		}
    	} 

    	// For dates, at or before a day means at or before the end of that day, so rows later on
    	// that same day still match.
    	if (DefaultOperators.LESS_THAN_OR_EQUALS.id().equals(operatorId)) {
            if (value instanceof Calendar) {
                return builder.lessThanOrEqualTo(((Path<Calendar>) attributePath), Calendars.endOf((Calendar) value));
            } else {
                return builder.lessThanOrEqualTo(((Path<? extends Comparable>) attributePath), (Comparable) value);
            }
    	} 
    	
    	if (DefaultOperators.GREATER_THAN.id().equals(operatorId)) {
            if (value instanceof Calendar) {
                // The day is moved forward on the passed Calendar itself, then its start is used:
                // for day D the predicate is path greater than the start of D plus one.
                Calendar nextDay = (Calendar) value;
                nextDay.add(Calendar.DAY_OF_MONTH, 1);
                Calendar beginningOfNextDay = Calendars.beginningOf(nextDay);

                return builder.greaterThan(((Path<Calendar>) attributePath), beginningOfNextDay);
            } else {
                return builder.greaterThan(((Path<? extends Comparable>) attributePath), (Comparable) value);
            }
    	} 
    	
    	if (DefaultOperators.LESS_THAN.id().equals(operatorId)) {
            return builder.lessThan((Path<? extends Comparable>) attributePath, (Comparable) value);
    	}
    			
    	throw new IllegalArgumentException("Unknown " + Operator.class.getSimpleName() + " <" + operatorId + ">");
    }

    /**
     * Runs a query built to return one row, such as the count from countTotal.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    protected final <T> T selectCount(final CriteriaQuery<T> query) {
        final TypedQuery<T> typedQuery = getEntityManager().createQuery(query);
        return typedQuery.getSingleResult();
    }

    /**
     * Convenience form starting at the first row.
     */
    protected final <T> List<T> select(final CriteriaQuery<T> query, final int maxResults) {
        return select(query, 0, maxResults);
    }

    /**
     * A startPosition of 0 leaves the first result unset and a maxResults of -1 leaves the query
     * unlimited. Flush mode COMMIT keeps the query from flushing pending changes before it runs.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    protected final <T> List<T> select(final CriteriaQuery<T> query, final int startPosition, final int maxResults) {
        final TypedQuery<T> typedQuery = getEntityManager().createQuery(query);
        typedQuery.setFlushMode(FlushModeType.COMMIT);
        if (startPosition != 0) {
            typedQuery.setFirstResult(startPosition);
        }
        if (maxResults != -1) {
            typedQuery.setMaxResults(maxResults);
        }
        return typedQuery.getResultList();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void persist(List<Transaction> transactions, String serverId, String serverName) {
        for (final Transaction transaction : transactions) {
            final Map<String, Object> readproperties = new HashMap<>();
            // Lock timeout in milliseconds for the pessimistic refresh below, passed through the
            // standard JPA hint.
            readproperties.put("javax.persistence.lock.timeout", 5000);
            try {
                TransactionSummaryEntity transactionSummaryEntity = (TransactionSummaryEntity) getEntityManager().find(TransactionSummaryEntity.class, transaction.getId());
                // An already stored summary receives the new events directly, and only then is it
                // reloaded under a write lock before the summary fields are merged.
                if (transactionSummaryEntity != null) {
                    for (final Event event : transaction.getEvents()) {
                        EventEntity eventEntity = new EventEntity(event, transactionSummaryEntity, serverId, serverName, exceptionDetailsTruncationLength);
                        getEntityManager().persist(eventEntity);
                    }

					// The refresh reloads the summary with a pessimistic write lock, so merge
					// works on the current stored state while other writers to the same row wait;
					// if the lock cannot be had within the timeout, LockTimeoutException is logged
					// below.
					getEntityManager().refresh(transactionSummaryEntity, LockModeType.PESSIMISTIC_WRITE, readproperties);
                    merge(transactionSummaryEntity, transaction);
                } else {
                    // A new summary is built from the transaction and its events are attached to
                    // it before the single persist call.
                    transactionSummaryEntity = new TransactionSummaryEntity(new Summary(transaction));

                    for (final Event event : transaction.getEvents()) {
                        EventEntity eventEntity = new EventEntity(event, transactionSummaryEntity, serverId, serverName, exceptionDetailsTruncationLength);
                        transactionSummaryEntity.addEvent(eventEntity);
                    }

                    getEntityManager().persist(transactionSummaryEntity);
                }
            } catch (LockTimeoutException e) {
                logger.error("Could not merge information into existing transaction (" + transaction.getId() + ") for " + serverId, e);
            } catch (Exception e) {
                logger.error("Could not persist a transaction (" + transaction.getId() + "): " + e.getMessage(), e);
            }
        }
    }

    /**
     * Folds a newer report of a transaction into its stored summary. The custom id is set only
     * while none is stored, and the status is raised only when the stored status compares lower,
     * so a status never moves backward. The processing time is the report's last timestamp minus
     * the summary's timestamp: 10:00:00.000 and 10:00:02.500 give 2500 ms.
     */
    protected final void merge(final TransactionSummaryEntity existingSummary, final Transaction transaction) {
        if (existingSummary.getCustomId() == null) {
            existingSummary.setCustomId(transaction.getCustomId());
        }

        Transaction.Status status = transaction.getStatus();
        if (existingSummary.status().compareTo(status) < 0) {
            existingSummary.setStatusLabel(status.getLabel());
            existingSummary.setStatusOrdinal(status.getOrdinal());
        }
        existingSummary.setProcessingTime(transaction.getLastTimestamp().getTimeInMillis() - existingSummary.getTimestamp().getTimeInMillis());
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(final com.garletia.mmc.tracking.search.Query query) {
        // Does nothing.
    }

    /**
     * Deletes everything recorded before the given time. Properties go first because their native
     * query finds them through the events and summaries, then events, then summaries, so each
     * delete runs while the rows it joins through or depends on still exist.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteOlderThan(final Calendar calendar) {
    	getEntityManager().createNativeQuery(deletePropertiesOlderThanNativeQuery).setParameter(1, calendar).executeUpdate();
        getEntityManager().createNamedQuery("deleteEventsOlderThan").setParameter("timestamp", calendar).executeUpdate();
        getEntityManager().createNamedQuery("deleteTransactionsOlderThan").setParameter("timestamp", calendar).executeUpdate();
    }

    /**
     * Turns a criterion's string value into the Java value its attribute needs. The parsing
     * follows the criterion's attribute type, and type is the Java type of the target path, which
     * picks the numeric width and the enum class.
     */
    protected Object extractBinaryValue(final Criterion criterion, final Class<?> type) {
        String value = criterion.getValue();

        switch (criterion.getAttribute().getType()) {
            case STRING:
            case LONG_STRING:
                return value;
            case NUMBER:
                return parseNumber(value, type);
            case DATE:
                return parseCalendar(value);
            case DURATION:
                return Durations.parse(value);
            case ENUM:
                // Enum.valueOf throws IllegalArgumentException when the string names no constant
                // of that enum.
                return Enum.valueOf(type.asSubclass(Enum.class), value);
            default:
                return value;
        }
    }

    /**
     * Parses the text with the wrapper matching the path's Java type, primitive or boxed; a long
     * field with value 42 yields Long 42. Any other type, BigDecimal included, throws
     * IllegalArgumentException, and unparsable text throws NumberFormatException.
     */
    protected Number parseNumber(final String value, final Class<?> type) {
        if (type.equals(int.class) || type.equals(Integer.class)) {
            return Integer.parseInt(value);
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return Long.parseLong(value);
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return Float.parseFloat(value);
        } else if (type.equals(double.class) || type.equals(Double.class)) {
            return Double.parseDouble(value);
        } else if (type.equals(byte.class) || type.equals(Byte.class)) {
            return Byte.parseByte(value);
        } else if (type.equals(short.class) || type.equals(Short.class)) {
            return Short.parseShort(value);
        } else {
            throw new IllegalArgumentException("Unrecognized type <" + type + ">");
        }
    }

    /**
     * Parses with the y-M-d pattern into a Calendar in the default time zone; a ParseException
     * becomes a RuntimeException carrying its text.
     */
    protected final synchronized Calendar parseCalendar(final String value) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(calendarFormat.parse(value));
            return calendar;
        } catch (ParseException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Selects every event whose transactionId equals the given id, with no ordering set.
     */
    private final CriteriaQuery<EventEntity> createTransactionDetailsQuery(final String transactionId) {
        CriteriaQuery<EventEntity> criteriaQuery = getCriteriaBuilder().createQuery(EventEntity.class);
        Root<EventEntity> root = criteriaQuery.from(EventEntity.class);
        criteriaQuery.select(root);
        criteriaQuery.where(getCriteriaBuilder().equal(root.get(EventEntity_.transactionId), transactionId));
        return criteriaQuery;
    }

    @Override
    public List<LocatedEvent> fetchTransactionDetails(final String id, final int startPosition, final int maxResults) {
    	CriteriaQuery<EventEntity> c = createTransactionDetailsQuery(id);
        List<EventEntity> resultList = select(c, startPosition, maxResults);
        return Entities.asDTOs(resultList);
    }

    /**
     * Uses the paging values carried by the query and returns summaries in the order
     * createSearchQuery sets.
     */
    @Override
    public List<Summary> search(final com.garletia.mmc.tracking.search.Query query) {
        CriteriaQuery<TransactionSummaryEntity> c = createSearchQuery(query);
        int startPosition = query.getStartPosition();
        int maxResults = query.getMaxResults();
        List<TransactionSummaryEntity> resultList = select(c, startPosition, maxResults);
        return Entities.asDTOs(resultList);
    }

    /**
     * Counts summaries under the same where clause that search uses, ignoring paging and ordering,
     * so the total matches the result set being paged.
     */
    @Override
    public Long countTotal(final com.garletia.mmc.tracking.search.Query query) {
        CriteriaQuery<Long> c = getCriteriaBuilder().createQuery(Long.class);
        Root<TransactionSummaryEntity> root = c.from(TransactionSummaryEntity.class);
        c.select(getCriteriaBuilder().count(root));
        restrictSearchQuery(query, c, root);
        return this.<Long> selectCount(c);
    }
    
    /**
     * Builds the filtered select on summaries and adds ordering from the query's (attribute,
     * direction) pairs in the order given.
     */
    private CriteriaQuery<TransactionSummaryEntity> createSearchQuery(final com.garletia.mmc.tracking.search.Query query) {
        CriteriaQuery<TransactionSummaryEntity> c = getCriteriaBuilder().createQuery(TransactionSummaryEntity.class);
        Root<TransactionSummaryEntity> root = c.from(TransactionSummaryEntity.class);
        restrictSearchQuery(query, c, root);
        c.select(root);

        /*
         * Order by section
         */
        if (query.getOrderBy() != null) {
            List<Order> orderBy = new LinkedList<>();

            for (ImmutablePair<String, String> orderClause : query.getOrderBy()) {
                // Only DESC, in any case, sorts descending; any other direction text sorts
                // ascending.
                if (orderClause.getRight().equalsIgnoreCase("DESC")) {
                    Order order = getCriteriaBuilder().desc(root.get(orderClause.getLeft()));
                    orderBy.add(order);
                } else {
                    Order order = getCriteriaBuilder().asc(root.get(orderClause.getLeft()));
                    orderBy.add(order);
                }
            }
            c.orderBy(orderBy);
        }
        return c;
    }
    
    /**
     * Sets the where clause from both criteria groups. With both present they are combined by the
     * match type; with one present it is used alone; with none, no where clause is set and every
     * summary matches.
     */
    private <T> void restrictSearchQuery(final com.garletia.mmc.tracking.search.Query query, CriteriaQuery<T> c, final Root<TransactionSummaryEntity> root) {
        final boolean hasTransactionPredicates = (query.getTransactionCriteria().size() > 0);
        final boolean hasEventPredicates = (query.getEventCriteria().size() > 0);

        Predicate eventPredicate = hasEventPredicates ? assembleEventPredicate(query,c,root) : null;

        /*
         * Combine the 2 groups following the MatchType
         */
        if (hasTransactionPredicates && hasEventPredicates) {
            Predicate transactionPredicates = transactionPredicates(query, root);
            c.where(combinePredicates(transactionPredicates,eventPredicate, query.getMatchType())); 
        } else if (hasTransactionPredicates && !hasEventPredicates) {
            Predicate transactionPredicates = transactionPredicates(query, root);
            c.where(transactionPredicates);
        } else if (!hasTransactionPredicates && hasEventPredicates) {
            c.where(eventPredicate);
        }
	}
    

	/**
	 * The event group is made of correlated EXISTS subqueries, so a summary matches when at least
	 * one of its events satisfies the subquery.
	 */
	private<T> Predicate assembleEventPredicate(com.garletia.mmc.tracking.search.Query query, CriteriaQuery<T> c, Root<TransactionSummaryEntity> root) {
		Predicate existsPredicate = null;
		List<Criterion> eventPropertiesCriteria = getEventPropertyCriterions(query);
    	final String andor = query.getMatchType().id();
    	if (DefaultMatchTypes.ANY.id().equals(andor) || ! (eventPropertiesCriteria.size() > 0)) {
    		// a single exists subquery covers all event criteria
    		existsPredicate = getExistsPredicate(query, c, root, eventPropertiesCriteria);
    	} else {
    		// with MatchType ALL and event property criteria, one exists subquery is generated per property criterion,
    		// each of them also carrying the predicates on event attributes.
			existsPredicate = splitOneExistsPerAndTerm(query, c, root, eventPropertiesCriteria);
    	}
		return existsPredicate;
		
	}

	/**
	 * With ALL, each property criterion gets its own EXISTS because the left join yields one row
	 * per property, and a single joined row cannot have key a and key b at once. For property
	 * criteria a and b plus event attribute criterion x, the result is EXISTS(x and a) AND
	 * EXISTS(x and b).
	 */
	private<T> Predicate splitOneExistsPerAndTerm(com.garletia.mmc.tracking.search.Query query, CriteriaQuery<T> c, Root<TransactionSummaryEntity> root, List<Criterion> eventPropertiesCriteria) {
		Predicate existsPredicate = null;
		for (Criterion criterion : eventPropertiesCriteria) {
			Predicate addExistsPredicate = getExistsPredicate(query, c, root, Arrays.asList(criterion));
			existsPredicate = (existsPredicate == null) ? addExistsPredicate : combinePredicates(existsPredicate, addExistsPredicate, query.getMatchType());
		}
		return existsPredicate;
	}

	/**
	 * Any event criterion whose attribute id is not a mapped EventEntity attribute is treated as a
	 * property key.
	 */
	private List<Criterion> getEventPropertyCriterions(com.garletia.mmc.tracking.search.Query query) {
    	Metamodel metamodel = getEntityManager().getMetamodel();
        EntityType<EventEntity> eventEntityType = metamodel.entity(EventEntity.class);
        List<String> eventAttributes = JPAs.listAttributes(eventEntityType);
        
		List<Criterion> eventPropertiesCriteria = new ArrayList<>();
		for (Criterion criterion : query.getEventCriteria()) {
			if (! eventAttributes.contains(criterion.getAttribute().id())) {
				eventPropertiesCriteria.add(criterion);
			} 
		}
		return eventPropertiesCriteria;
	}

    /**
     * The subquery selects events correlated to the outer summary. Their attribute predicates and
     * the given property predicates are combined by the match type; with neither, the subquery
     * only checks that the summary has some event.
     */
    private<T> Predicate getExistsPredicate(com.garletia.mmc.tracking.search.Query query,CriteriaQuery<T> c, Root<TransactionSummaryEntity> root, List<Criterion> eventPropertiesCriteria) {
    	Subquery<EventEntity> s = c.subquery(EventEntity.class);
    	Root<EventEntity> sroot = s.from(EventEntity.class);
      	s.select(sroot);
        Predicate subquerypredicate = null;
        Predicate correlatePredicate = getCriteriaBuilder().equal(sroot.get(EventEntity_.transactionSummary), root);
        Predicate ev = eventPredicates(query, sroot);
        Predicate props = eventPropertiesPredicates(query, sroot, eventPropertiesCriteria);
        if (ev != null && props != null) {
        	subquerypredicate = combinePredicates(ev, props, query.getMatchType());
        } else if (ev != null) {
        	subquerypredicate = ev;
        } else if (props != null) {
        	subquerypredicate =  props;
        } 
        subquerypredicate = (subquerypredicate == null) ? correlatePredicate : getCriteriaBuilder().and(correlatePredicate, subquerypredicate);
        s.where(subquerypredicate);
        Predicate existsPredicate = getCriteriaBuilder().exists(s);
		return existsPredicate;
	}

	/**
	 * ALL joins the two predicates with and, ANY with or; any other match type throws
	 * IllegalArgumentException.
	 */
	private Predicate combinePredicates(final Predicate p1, final Predicate p2, MatchType matchType) {
        final String andor = matchType.id();
        if (DefaultMatchTypes.ALL.id().equals(andor)) {
        	return getCriteriaBuilder().and(p1, p2);
        } else if (DefaultMatchTypes.ANY.id().equals(andor)) {
        	return getCriteriaBuilder().or(p1, p2);
        } else {
            throw new IllegalArgumentException("Unknown " + MatchType.class.getSimpleName() + " <" + matchType + ">");
        }
		
	}

    /**
     * Folds every transaction criterion into one predicate from the left: with ANY and criteria
     * p1, p2, p3 the result is (p1 or p2) or p3. Returns null when there are no criteria.
     */
    private Predicate transactionPredicates(final com.garletia.mmc.tracking.search.Query query, final Root<TransactionSummaryEntity> root) {
        Predicate result = null;
        for (Criterion criterion : query.getTransactionCriteria()) {
            String operatorId = criterion.getOperator().id();
            Attribute attribute = criterion.getAttribute();
            Path<?> attributePath = root.get(attribute.id());
            Class<?> attributeType =  attributePath.getJavaType();
            // Only BINARY operators carry a value to parse; the others get null, which the empty
            // checks in createPredicate do not read.
            Object value = (criterion.getOperator().getArity() == Operator.Arity.BINARY) ? extractBinaryValue(criterion, attributeType) : null;
            Predicate p = createPredicate(getCriteriaBuilder(), attributePath, operatorId, value);
            result = (result == null) ? p : combinePredicates(result, p, query.getMatchType());
        }
        return result;
    }

	/**
	 * Uses only the event criteria that name mapped event attributes, skipping property criteria,
	 * and returns null if none apply.
	 */
	protected final Predicate eventPredicates(final com.garletia.mmc.tracking.search.Query query, final Root<EventEntity> root) {
		Predicate result = null;
		List<String> eventAttributes = JPAs.listAttributes(root.getModel());
		for (Criterion criterion : query.getEventCriteria()) {
		    final Attribute attribute = criterion.getAttribute();
		    if (eventAttributes.contains(attribute.id())) {
		        String operatorId = criterion.getOperator().id();
		        Path<?> attributePath = root.get(attribute.id());
		        Class<?> attributeType =  attributePath.getJavaType();
		        Object value = (criterion.getOperator().getArity() == Operator.Arity.BINARY) ? extractBinaryValue(criterion, attributeType) : null;
		        final Predicate p = createPredicate(getCriteriaBuilder(), attributePath, operatorId, value);
			    result = (result == null) ? p : combinePredicates(result, p, query.getMatchType());
		    }
		}
		return result;
	}

	/**
	 * Each property criterion becomes key equals the criterion's attribute id and value satisfies
	 * the operator, folded by the match type; returns null for an empty list.
	 */
	protected final Predicate eventPropertiesPredicates(final com.garletia.mmc.tracking.search.Query query, final Root<EventEntity> root, List<Criterion> eventPropertiesCriteria) {
		Predicate result = null;
		if (eventPropertiesCriteria.size() > 0) {
		    // The join is made once and shared by every criterion in the list, so with several
		    // criteria all of them test the same joined property row.
		    MapJoin<EventEntity,String,String> propertyPath = root.join(EventEntity_.properties,JoinType.LEFT);
		    for (Criterion criterion : eventPropertiesCriteria) {
		        Attribute attribute = criterion.getAttribute();
		        String operatorId = criterion.getOperator().id();
		        Class<?> attributeType =  propertyPath.getJavaType();
		        Object value = (criterion.getOperator().getArity() == Operator.Arity.BINARY) ? extractBinaryValue(criterion, attributeType) : null;
		        Predicate propertyKeyPredicate = getCriteriaBuilder().equal(propertyPath.key(), attribute.id());
		        Predicate p = getCriteriaBuilder().and(propertyKeyPredicate, createPredicate(getCriteriaBuilder(), propertyPath.value(), operatorId, value));
			    result = (result == null) ? p : combinePredicates(result, p, query.getMatchType());
		    }
		}
		return result;
	}


	/**
	 * Returns the native query used to list property keys.
	 */
	public String getSelectPropkeysSqlquery() {
		return selectPropkeysSqlquery;
	}

	/**
	 * A blank value or one not starting with the exact uppercase text SELECT is ignored and the
	 * current query is kept.
	 */
	public void setSelectPropkeysSqlquery(String selectPropkeysSqlquery) {
		if (StringUtils.isNotBlank(selectPropkeysSqlquery) && selectPropkeysSqlquery.startsWith("SELECT")) {
			this.selectPropkeysSqlquery = selectPropkeysSqlquery;
		}
	}

	/**
	 * Accepts the replacement only if it is not blank and contains ?1 after its first character,
	 * since deleteOlderThan binds the cutoff to parameter 1; otherwise the current query is kept.
	 */
	public void setDeletePropertiesOlderThanNativeQuery(
			String deletePropertiesOlderThanNativeQuery) {
		if (StringUtils.isNotBlank(deletePropertiesOlderThanNativeQuery) && deletePropertiesOlderThanNativeQuery.indexOf("?1") > 0) {
			this.deletePropertiesOlderThanNativeQuery = deletePropertiesOlderThanNativeQuery;
		}
	}
	


}
