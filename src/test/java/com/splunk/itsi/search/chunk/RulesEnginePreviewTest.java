package com.splunk.itsi.search.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * A policy previewed as the host does it: the rules engine with preview=true and policy=<JSON>
 * runs that one policy over the events and answers the grouped rows as CSV.
 */
class RulesEnginePreviewTest {

    @Test
    void previewAnswersGroupedRowsAndWritesNothing() throws Exception {
        try (StandIn host = new StandIn()) {
            // No policy is posted to the collection here, so any grouping has to come from the
            // policy argument.
            String out = host.run(List.of("--events", StandIn.file(".csv", RulesEngineSearchTest.events()), "--chunk-size", "4",
                    "--arg", "preview=true", "--arg", "policy=" + RulesEngineSearchTest.POLICY), List.of(), RulesEngineSearch.class.getName());

            String[] lines = out.split("\n");
            // The last line must be the plain finished reply, not an error chunk.
            assertEquals("{\"finished\": true}", lines[lines.length - 1]);
            // The rows may come over several replies, each a CSV body with its _raw header.
            Set<String> events = new HashSet<>();
            Map<String, Set<String>> hostsByGroup = new HashMap<>();
            for (String line : lines) {
                // Body rows start with a quote and a brace because their JSON field is CSV-quoted;
                // metadata lines and the _raw header lines are skipped.
                if (!line.startsWith("\"{")) {
                    continue;
                }
                CSVRecord row = CSVFormat.DEFAULT.parse(new StringReader(line)).getRecords().get(0);
                Map<?, ?> event = new ObjectMapper().readValue(row.get(0), Map.class);
                events.add((String) event.get("event_id"));
                hostsByGroup.computeIfAbsent((String) event.get("itsi_group_id"), g -> new HashSet<>()).add((String) event.get("itsi_split_by_hash"));
            }
            assertEquals(Set.of("e1", "e2", "e3", "e4", "e5", "e6"), events);
            // Odd-numbered events come from h1 and even ones from h2, so there must be exactly two
            // groups, each holding one host's split-by value.
            assertEquals(Set.of(Set.of("host:h1:"), Set.of("host:h2:")), new HashSet<>(hostsByGroup.values()));
            assertEquals(0, host.get("/standin/index/itsi_grouped_alerts").size());
            assertEquals(0, host.get(StandIn.NS + "storage/collections/data/itsi_notable_group_system").size());
        }
    }

    @Test
    void previewWithoutPolicyAnswersTheErrorChunk() throws Exception {
        try (StandIn host = new StandIn()) {
            String out = host.run(List.of("--events", StandIn.file(".csv", RulesEngineSearchTest.events()), "--arg", "preview=true"),
                    List.of(), RulesEngineSearch.class.getName());

            // The error chunk, spacing included, must close the output; the whole output is the
            // failure message.
            assertTrue(out.strip().endsWith("{\"finished\":true, \"error\": \"itsirulesengine search failed, "
                    + "error=Policy is missing in the search arguments.\"}"), out);
        }
    }
}
