/*
 * Checks JPARepository's search rules: which operators each attribute type offers, how a
 * criterion's text value is parsed according to its attribute type, and which inputs are refused
 * with IllegalArgumentException. The repository is built with its no-argument constructor and
 * nothing set on it, so these tests call only methods that take plain values.
 */
package com.garletia.mmc.tracking.repository.jpa;

import static org.junit.Assert.assertEquals;

import com.garletia.mmc.tracking.search.Attribute;
import com.garletia.mmc.tracking.search.Criterion;
import com.garletia.mmc.tracking.search.DefaultOperators;
import com.garletia.mmc.tracking.search.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JPARepositoryRulesTest {

    private final JPARepository repository = new JPARepository();

    /**
     * Uses a throwaway attribute named "a" and keeps the returned order, so the STRING assertion
     * also fixes the order of the operators.
     */
    private List<String> operatorIds(Attribute.Type type) {
        List<String> ids = new ArrayList<String>();
        for (Operator operator : repository.listOperators(new Attribute("a", type))) {
            ids.add(operator.id());
        }
        return ids;
    }

    @Test
    public void operatorsDependOnTheAttributeType() {
        // STRING offers six operators in this exact order, while ENUM offers only EQUALS.
        assertEquals(Arrays.asList(DefaultOperators.EQUALS.id(), DefaultOperators.STARTS_WITH.id(),
                DefaultOperators.CONTAINS.id(), DefaultOperators.ENDS_WITH.id(), DefaultOperators.IS_EMPTY.id(),
                DefaultOperators.IS_NOT_EMPTY.id()), operatorIds(Attribute.Type.STRING));
        assertEquals(Arrays.asList(DefaultOperators.EQUALS.id()), operatorIds(Attribute.Type.ENUM));
        assertEquals(5, operatorIds(Attribute.Type.DATE).size());
        // numbers may also be empty, then compare like dates
        assertEquals(7, operatorIds(Attribute.Type.NUMBER).size());
        // IS_EMPTY leads for numbers, whereas EQUALS leads for strings.
        assertEquals(DefaultOperators.IS_EMPTY.id(), operatorIds(Attribute.Type.NUMBER).get(0));
    }

    @Test
    public void valuesAreParsedAfterTheAttributeType() {
        Operator equals = DefaultOperators.EQUALS.create();
        // "3 s" on a DURATION attribute is expected to become 3000 milliseconds, returned boxed as
        // a Long.
        assertEquals(3000L, repository.extractBinaryValue(
                new Criterion(new Attribute("processingTime", Attribute.Type.DURATION), equals, "3 s"), long.class));
        assertEquals(42, repository.extractBinaryValue(
                new Criterion(new Attribute("count", Attribute.Type.NUMBER), equals, "42"), Integer.class));
        // An ENUM value is read by constant name into the requested enum class.
        assertEquals(Thread.State.BLOCKED, repository.extractBinaryValue(
                new Criterion(new Attribute("state", Attribute.Type.ENUM), equals, "BLOCKED"), Thread.State.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void numberOfUnknownTypeIsRefused() {
        // BigDecimal is not among the number types parseNumber accepts, so it must refuse it.
        repository.parseNumber("1", java.math.BigDecimal.class);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOperatorIsRefused() {
        // The operator id "resembles" is unknown, and the call is expected to fail with
        // IllegalArgumentException.
        repository.createPredicate(null, null, "resembles", "x");
    }
}
