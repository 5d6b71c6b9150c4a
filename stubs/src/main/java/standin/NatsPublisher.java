// Stand-in for the producer that feeds queue mode (the host's side that publishes tracked alerts to
// the NATS JetStream queue): replaces that producer, which can't be had here.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.utils.CsvUtils;

import io.nats.client.Connection;
import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.api.StreamConfiguration;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: NatsPublisher [--server nats://127.0.0.1:4222] [--subject itsi_tracked_alerts]
 * [--stream itsi_tracked_alerts] FILE
 * <p>
 * Creates the JetStream stream for the subject when no stream of that name exists, then publishes
 * one message per event: a UTF-8 JSON object of strings. FILE is CSV with a header row (the fields
 * of a "_raw" column holding a JSON object are merged in and "_raw" itself dropped, as the search
 * path does) or, when it ends in .json, .jsonl or .ndjson, one JSON object per line.
 */
public class NatsPublisher {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] argv) throws Exception {
        String server = "nats://127.0.0.1:4222";
        String subject = "itsi_tracked_alerts";
        String stream = null;
        String file = null;
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                case "--server": server = argv[++i]; break;
                case "--subject": subject = argv[++i]; break;
                case "--stream": stream = argv[++i]; break;
                default: file = argv[i];
            }
        }
        if (file == null) {
            System.err.println("usage: NatsPublisher [--server nats://127.0.0.1:4222] [--subject S] [--stream S] FILE");
            System.exit(2);
        }
        if (stream == null) {
            stream = subject;
        }
        List<Map<String, String>> events = read(file);
        Options options = new Options.Builder().servers(server.split(",")).build();
        Connection nc = Nats.connect(options);
        try {
            JetStreamManagement jsm = nc.jetStreamManagement();
            try {
                jsm.getStreamInfo(stream);
            } catch (JetStreamApiException e) {
                if (e.getErrorCode() != 404) {
                    throw e;
                }
                jsm.addStream(StreamConfiguration.builder().name(stream).subjects(subject).build());
                System.err.println("created stream " + stream + " for subject " + subject);
            }
            JetStream js = nc.jetStream();
            for (Map<String, String> event : events) {
                js.publish(subject, MAPPER.writeValueAsString(event).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            nc.close();
        }
        System.err.println("published " + events.size() + " events to " + subject);
    }

    private static List<Map<String, String>> read(String file) throws Exception {
        List<Map<String, String>> events = new ArrayList<>();
        if (file.endsWith(".json") || file.endsWith(".jsonl") || file.endsWith(".ndjson")) {
            for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    Map<String, String> event = new LinkedHashMap<>();
                    MAPPER.readTree(line).properties().forEach(e -> event.put(e.getKey(), text(e.getValue())));
                    events.add(event);
                }
            }
            return events;
        }
        CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get();
        try (CSVParser parser = CSVParser.parse(new File(file), StandardCharsets.UTF_8, format)) {
            for (CSVRecord record : parser) {
                Map<String, String> event = new LinkedHashMap<>();
                record.toMap().forEach((k, v) -> event.put(k, v == null ? "" : v));
                String raw = event.get("_raw");
                // Merged in as the search path does; a _raw that is no JSON object is kept as it is.
                if (raw != null && CsvUtils.doRawProcessing(null, raw, MAPPER, event)) {
                    event.remove("_raw");
                }
                events.add(event);
            }
        }
        return events;
    }

    private static String text(JsonNode n) {
        if (n.isNumber()) {
            return n.decimalValue().toPlainString();
        }
        return n.isValueNode() ? n.asText() : n.toString();
    }
}
