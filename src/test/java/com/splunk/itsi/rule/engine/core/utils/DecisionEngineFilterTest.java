/*
 * Parses a policy from its KV-store JSON with PolicyUtils and checks
 * DecisionEngine.isEventMatchesFilterCriteria against four events. The cases show that every
 * filter item must hold. Passing null and false for the last two arguments leaves the filter as
 * the only thing decided.
 */
package com.splunk.itsi.rule.engine.core.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.itsi.rule.engine.message.policy.Policy;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A policy read from its KV store JSON, and its filter criteria matched against events.
 */
class DecisionEngineFilterTest {

    /**
     * The AND filter requires host to match "web*" and severity to be at least 3.
     */
    private static final String POLICY = "{\"_key\":\"p1\",\"title\":\"web\",\"split_by_field\":\"host\","
            + "\"filter_criteria\":{\"condition\":\"AND\",\"items\":["
            + "{\"type\":\"notable_event_field\",\"config\":{\"field\":\"host\",\"operator\":\"=\",\"value\":\"web*\"}},"
            + "{\"type\":\"notable_event_field\",\"config\":{\"field\":\"severity\",\"operator\":\">=\",\"value\":\"3\"}}]}}";

    @Test
    void filterCriteriaAndsItsItems() throws Exception {
        Policy policy = new PolicyUtils().toObject(POLICY);

        // web01 with severity 5 satisfies both items.
        assertTrue(DecisionEngine.isEventMatchesFilterCriteria(Map.of("host", "web01", "severity", "5"), policy, null, false));
        // db01 fails the host pattern, so the whole AND fails.
        assertFalse(DecisionEngine.isEventMatchesFilterCriteria(Map.of("host", "db01", "severity", "5"), policy, null, false));
        // A severity of 2 is below 3.
        assertFalse(DecisionEngine.isEventMatchesFilterCriteria(Map.of("host", "web01", "severity", "2"), policy, null, false));
        // An event without a severity field does not match.
        assertFalse(DecisionEngine.isEventMatchesFilterCriteria(Map.of("host", "web01"), policy, null, false));
    }
}
