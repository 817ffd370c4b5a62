/*
 * Checks a Comparable JMX attribute against the SLA threshold, using the comparison sign in the
 * SLA property "comparison.type". initialise validates the MBean and the attribute through the
 * parent class, then parses the sign. isBreached turns the value into a Double if it is numeric,
 * parses the threshold text into the same kind of value, compares the two and reports a breach
 * only when the outcome matches the configured sign. Example: sign ">", threshold 80, attribute
 * Integer 95 gives 80.0 against 95.0, which is STRICTLY_GREATER_THAN, so SLA_BREACHED_HIGH; an
 * attribute of 50 gives null.
 */
package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.management.ObjectName;

public class ComparableAttributeMBeanWatch<T extends ThresholdSLA> extends
    AbstractAttributeMBeanWatch<T, Comparable<?>> {

    /**
     * Keys for the SLA property map; this class itself reads only COMPARISON_TYPE_PROPERTY.
     */
    public final static String OBJECT_NAME_PROPERTY = "jmx.objectName";
    public final static String TARGET_ATTRIBUTE_PROPERTY = "jmx.attribute";
    public final static String COMPARISON_TYPE_PROPERTY = "comparison.type";

    /**
     * This enumeration determines the comparison type between a compared attribute and the breach value.
     */
    public enum ComparisonType {

        /**
         * Checks the attribute is strictly greater than the breach value.
         */
        STRICTLY_GREATER_THAN(">"),
        /**
         * Checks the attribute is strictly lower than the threshold value.
         */
        STRICTLY_LOWER_THAN("<"),
        /**
         * Checks the attribute is equals to the breach value.
         */
        EQUALS("=");


        /**
         * Matched exactly, case included, by fromSign.
         */
        private final String sign;


        private ComparisonType(final String sign) {
            this.sign = sign;
        }


        /**
         * Scans the three constants; a null or unknown sign such as ">=" throws
         * IllegalArgumentException.
         */
        public static ComparisonType fromSign(final String sign) {
            for (final ComparisonType type : ComparisonType.values()) {
                if (type.sign.equals(sign)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.format("Unrecognized sign \"%s\"", sign));
        }
    }

    /**
     * Set by initialise; isBreached dereferences it, so it needs initialise to have run.
     */
    private ComparisonType comparisonType;

    public ComparableAttributeMBeanWatch(final long periodMs, final ObjectName objectName,
                                         final String targetAttribute) {
        super(periodMs, objectName, targetAttribute);
    }

    @Override
    public void initialise() throws Exception {
        // The parent checks run first, so a missing or non-Comparable attribute fails before the
        // sign is parsed.
        super.initialise();
        final String sign = getSLA().getProperties()
            .get(COMPARISON_TYPE_PROPERTY);
        this.comparisonType = ComparisonType.fromSign(sign);
    }

    @Override
    protected void ensureValidAttribute(final ObjectName objectName, final String attribute) {
        // The RuntimeException thrown for a non-Comparable value is caught by the catch below and
        // wrapped again as "not accessible", with the first exception as its cause.
        try {
            final Object objToCheck = getMBeanServer().getAttribute(objectName, attribute);
            if (!(objToCheck instanceof Comparable<?>)) {
                final String msg = String.format("<%s> in <%s> is not a %s but a <%s>", attribute,
                                                 objectName, Comparable.class.getSimpleName(),
                                                 getMBeanServer().getAttribute(objectName, attribute).getClass()
                                                     .getName());
                throw new RuntimeException(msg);
            }
        } catch (final Exception e) {
            throw new RuntimeException(String.format("<%s> in <%s> is not accessible", attribute,
                                                     objectName), e);
        }
    }

    /**
     * Returns null when the comparison outcome differs from the configured type, which callers
     * take as no breach.
     */
    @Override
    public ThresholdEventType isBreached(final Object value) {
        final Comparable<?> attributeValue = (Comparable<?>) value;
        if (comparisonType.equals(getComparisonType(attributeValue))) {
            switch (comparisonType) {
                case STRICTLY_GREATER_THAN:
                    return ThresholdEventType.SLA_BREACHED_HIGH;
                case STRICTLY_LOWER_THAN:
                    return ThresholdEventType.SLA_BREACHED_LOW;
                // Reached only by EQUALS.
                default:
                    return ThresholdEventType.SLA_BREACHED_GENERIC;
            }
        } else {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final ComparisonType getComparisonType(final Comparable<?> attributeValue) {
        final Comparable parsedTargetAttributeValue = getParsedTargetAttributeValue(attributeValue);
        final int comparisonResult = parsedTargetAttributeValue.compareTo(getNormalizedAttributeValue(attributeValue));
        if (comparisonResult < 0) {
            return ComparisonType.STRICTLY_GREATER_THAN;
        } else if (comparisonResult > 0) {
            return ComparisonType.STRICTLY_LOWER_THAN;
        } else {
            return ComparisonType.EQUALS;
        }
    }

    /**
     * Numbers of any width become Double so that, for example, a Long attribute can be compared
     * with the Double made from the threshold text.
     */
    protected final Comparable<?> getNormalizedAttributeValue(final Comparable<?> attributeValue) {
        if (attributeValue instanceof Number) {
            return new Double(Number.class.cast(attributeValue).doubleValue());
        } else {
            return attributeValue;
        }
    }

    protected final Comparable<?> getParsedTargetAttributeValue(final Comparable<?> attributeValue) {
        // The threshold is read through toString, so it may be stored as any type whose text
        // parses for the attribute's kind.
        final String targetAttributeValue = getSLA().getThreshold().toString();
        if (attributeValue instanceof Number) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is;
            // NumberFormat.parse reads the leading number only, so "80%" parses as 80.0.
            final NumberFormat parser = NumberFormat.getInstance(Locale.ROOT);
            try {
                return new Double(parser.parse(targetAttributeValue).doubleValue());
            } catch (final ParseException e) {
                throw new IllegalArgumentException(String.format("Cannot parse <%s> as a %s",
                                                                 targetAttributeValue, Number.class.getSimpleName()), e);
            }
        } else if (attributeValue instanceof Boolean) {
            // Boolean.valueOf gives true only for "true" in any case; any other text becomes
            // false.
            return Boolean.valueOf(targetAttributeValue);
        } else {
            // Other attribute types are compared against the threshold text as a String, so they
            // are expected to be Strings.
            return targetAttributeValue;
        }


    }

}
