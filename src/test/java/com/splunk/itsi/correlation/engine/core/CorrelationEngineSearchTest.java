package com.splunk.itsi.correlation.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The batch correlation search as the host runs it: standin.SearchDriver starts the program in a
 * JVM of its own and plays the host's side of the chunked protocol with a CSV of events.
 */
class CorrelationEngineSearchTest {

    /**
     * Runs the search over the events file, with further driver arguments if given; returns the
     * driver's output, one line per reply line (CSV bodies end their rows with \r\n).
     */
    private static List<String> search(String events, String... args) throws Exception {
        String file = new File(CorrelationEngineSearchTest.class.getResource(events).toURI()).getPath();
        List<String> driverArgs = new ArrayList<>(List.of("--arg", "text_fields=title,description", "--arg", "attribute_fields=severity,component",
                "--arg", "text=1", "--arg", "attribute=1", "--events", file));
        driverArgs.addAll(List.of(args));
        String out = StandIn.drive(driverArgs, Map.of(), List.of(), CorrelationEngineSearch.class.getName());
        return List.of(out.split("\r?\n"));
    }

    @Test
    void seedGroupsKeepTheTwoKindsOfEventsApart() throws Exception {
        List<String> out = search("/correlation/events.csv");

        // One reply carries the seed groups as CSV: a _raw column, one JSON object per row.
        int header = out.indexOf("_raw");
        assertTrue(header > 0, String.join("\n", out));
        Set<Set<?>> groups = new HashSet<>();
        for (CSVRecord row : CSVFormat.DEFAULT.parse(new StringReader(
                String.join("\n", out.subList(header + 1, out.size() - 1))))) {
            Map<?, ?> group = new ObjectMapper().readValue(row.get(0), Map.class);
            groups.add(new HashSet<>((List<?>) group.get("event_ids")));
        }
        assertEquals(Set.of(Set.of("a1", "a2", "a3", "a4", "a5"), Set.of("b1", "b2", "b3", "b4", "b5")), groups);
        assertEquals("{\"finished\":true}", out.get(out.size() - 1));
    }

    @Test
    void noEventsGiveAFinishedReplyWithNoBody() throws Exception {
        assertEquals(List.of("{\"finished\": false, \"type\": \"events\"}", "{\"finished\":true}"),
                search("/correlation/no_events.csv"));
    }

    @Test
    void aPolicyThatIsNoJsonEndsTheRunBeforeAnyReply() throws Exception {
        assertEquals(List.of(""), search("/correlation/events.csv", "--arg", "policy={\"title\":"));
    }
}
