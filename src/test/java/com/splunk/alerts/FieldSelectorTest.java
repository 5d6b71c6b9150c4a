package com.splunk.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * The field selector as the host runs it: standin.SearchDriver starts it with the CSV events, and
 * it reads the shipped default field_selection_config.yaml under SPLUNK_HOME.
 */
class FieldSelectorTest {
    private static final String HEADER = "event_id,_time,source,sourcetype,host,_raw\n";

    @TempDir
    Path dir;

    /** The driver's output, one line per reply line. */
    private List<String> select(String csv) throws Exception {
        Path events = Files.writeString(dir.resolve("events.csv"), csv);
        String out = StandIn.drive(List.of("--events", events.toString()),
                Map.of("SPLUNK_HOME", Paths.get("src/main/splunk_home").toAbsolutePath().toString()),
                List.of(), FieldSelector.class.getName());
        return List.of(out.split("\r?\n"));
    }

    @Test
    void ranksTheKeptFieldsAndLeavesOutTheDroppedOnes() throws Exception {
        List<String> out = select(HEADER
                + "e1,1700000000,mon,alert,db1,\"{\"\"title\"\":\"\"Disk full on 10.0.0.1\"\",\"\"severity\"\":\"\"high\"\",\"\"itsi_x\"\":\"\"1\"\"}\"\n"
                + "e2,1700000001,mon,alert,db1,\"{\"\"title\"\":\"\"Disk full on 10.0.0.2\"\",\"\"severity\"\":\"\"high\"\",\"\"itsi_x\"\":\"\"2\"\"}\"\n"
                + "e3,1700000002,mon,alert,db1,\"{\"\"title\"\":\"\"CPU busy\"\",\"\"severity\"\":\"\"low\"\",\"\"itsi_x\"\":\"\"3\"\"}\"\n"
                + "e4,1700000003,mon,alert,web1,\"{\"\"title\"\":\"\"CPU busy\"\",\"\"severity\"\":\"\"low\"\",\"\"itsi_x\"\":\"\"4\"\"}\"\n");

        // One finished reply whose CSV rows are the ranked fields, best first; event_id, _time and
        // itsi_x are dropped by name, and title_IP is the AI field found in title.
        int header = out.indexOf("field,rank,score,type,source_field,ai_type");
        assertEquals("{\"finished\":true}", out.get(header - 1), String.join("\n", out));
        List<String> fields = new ArrayList<>();
        for (String row : out.subList(header + 1, out.size())) {
            fields.add(row.split(",")[0]);
        }
        assertEquals(List.of("severity", "host", "title", "source", "sourcetype", "title_IP"), fields);
    }

    @Test
    void noEventsGiveAFinishedReplyWithNoBody() throws Exception {
        assertEquals(List.of("{\"finished\": false, \"type\": \"events\"}", "{\"finished\":true}"), select(HEADER));
    }
}
