package com.splunk.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.rule.engine.message.policy.Policy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AlertGrouperTest {

    @Test
    void alikeAlertsShareAGroupAndAnUnlikeOneGetsAnother() throws Exception {
        Policy policy = new ObjectMapper().readValue(
                "{\"_key\":\"p1\",\"aice_enabled\":true,\"aice_fields_list\":[[\"title\"],[\"host\"]]}", Policy.class);
        AlertGrouper grouper = new AlertGrouper();
        // As PolicyExecutor keeps it: group id -> the group's recent events.
        Map<String, List<Map<String, String>>> mlState = new HashMap<>();

        String first = group(grouper, policy, mlState, "e1", "Disk full on /var", "db1");
        String alike = group(grouper, policy, mlState, "e2", "Disk full on /var", "db1");
        String unlike = group(grouper, policy, mlState, "e3", "CPU busy", "web7");

        assertEquals(first, alike);
        assertNotEquals(first, unlike);
        assertEquals(2, mlState.get(first).size());
        assertEquals(1, mlState.get(unlike).size());
    }

    private static String group(AlertGrouper grouper, Policy policy, Map<String, List<Map<String, String>>> mlState,
                                String eventId, String title, String host) {
        Map<String, String> event = new HashMap<>(Map.of("event_id", eventId, "title", title, "host", host));
        HashMap<String, String> meta = new HashMap<>();
        grouper.groupAlert(event, policy, mlState, meta);
        return meta.get("groupId");
    }
}
