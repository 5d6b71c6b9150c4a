// Stand-in for the host server's search process that starts a search command and plays the host's
// side of the chunked protocol with it: replaces that process, which can't be had here.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: SearchDriver --uri http://127.0.0.1:N [--session-key K] [--app SA-ITOA] [--user admin]
 * [--sid S] [--arg k=v]... [--events FILE.csv] [--chunk-size 1000] [--lines] [--pulses N]
 * [--pulse-interval SEC] [--hold SEC] [--stderr FILE] -- command...
 * <p>
 * Search mode: sends the framed getinfo, then the CSV rows in execute chunks (header row first,
 * the last chunk finished=true; with --hold, as a real-time search that stays open, every event
 * chunk goes with finished=false and an empty finished chunk follows SEC seconds later), printing every reply (metadata line, then body) to stdout. After
 * the last chunk, a reply with finished=false gets another empty finished chunk, until a reply says
 * finished=true or the command exits. With --lines (modinput, queueMode): getinfo as one JSON line,
 * the framed reply printed, then a pulse line every --pulse-interval seconds, --pulses times, then
 * stdin is closed. The args are passed exactly as given (the command may need preview=false among
 * them). Exit code: the command's.
 */
public class SearchDriver {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern HEADER = Pattern.compile("chunked\\s+1\\.0\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\r?");

    /** One reply from the command. */
    private static class Reply {
        String meta;
        byte[] body;

        boolean finished() throws IOException {
            Object f = MAPPER.readValue(meta, Map.class).get("finished");
            return f != null && f.toString().equalsIgnoreCase("true");
        }
    }

    public static void main(String[] argv) throws Exception {
        String uri = "http://127.0.0.1:8089";
        String sessionKey = "standin-session";
        String app = "SA-ITOA";
        String user = "admin";
        String sid = "standin_" + System.currentTimeMillis() / 1000;
        List<String> args = new ArrayList<>();
        String events = null;
        String stderr = null;
        int chunkSize = 1000;
        double hold = 0;
        int pulses = 3;
        double pulseInterval = 5;
        boolean lines = false;
        List<String> command = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if (a.equals("--")) {
                command.addAll(List.of(argv).subList(i + 1, argv.length));
                break;
            }
            if (a.equals("--lines")) {
                lines = true;
                continue;
            }
            if (i + 1 >= argv.length) {
                usage("missing value for " + a);
            }
            String v = argv[++i];
            switch (a) {
                case "--uri": uri = v; break;
                case "--session-key": sessionKey = v; break;
                case "--app": app = v; break;
                case "--user": user = v; break;
                case "--sid": sid = v; break;
                case "--arg": args.add(v); break;
                case "--events": events = v; break;
                case "--chunk-size": chunkSize = Integer.parseInt(v); break;
                case "--pulses": pulses = Integer.parseInt(v); break;
                case "--pulse-interval": pulseInterval = Double.parseDouble(v); break;
                case "--hold": hold = Double.parseDouble(v); break;
                case "--stderr": stderr = v; break;
                default: usage("unknown option " + a);
            }
        }
        if (command.isEmpty()) {
            usage("no command given after --");
        }

        Map<String, Object> searchinfo = new LinkedHashMap<>();
        searchinfo.put("splunkd_uri", uri);
        searchinfo.put("session_key", sessionKey);
        searchinfo.put("app", app);
        searchinfo.put("username", user);
        searchinfo.put("sid", sid);
        searchinfo.put("args", args);
        Map<String, Object> getinfo = new LinkedHashMap<>();
        getinfo.put("action", "getinfo");
        getinfo.put("searchinfo", searchinfo);
        String getinfoJson = MAPPER.writeValueAsString(getinfo);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectError(stderr == null ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.to(new File(stderr)));
        Process child = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
        OutputStream toChild = new BufferedOutputStream(child.getOutputStream());
        InputStream fromChild = new BufferedInputStream(child.getInputStream());

        if (lines) {
            send(toChild, (getinfoJson + "\n").getBytes(StandardCharsets.UTF_8));
            if (print(readReply(fromChild)) != null) {
                Thread reader = new Thread(() -> {
                    try {
                        while (print(readReply(fromChild)) != null) {
                            // keep printing what the command writes
                        }
                    } catch (IOException e) {
                        System.err.println("driver: " + e.getMessage());
                    }
                });
                reader.setDaemon(true);
                reader.start();
                byte[] pulse = "{\"action\":\"execute\",\"finished\":false}\n".getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < pulses && child.isAlive(); i++) {
                    Thread.sleep((long) (pulseInterval * 1000));
                    if (!send(toChild, pulse)) {
                        break;
                    }
                }
                close(toChild);
                child.waitFor();
                reader.join(5000);
            }
        } else {
            List<byte[]> chunks = chunks(events, chunkSize);
            boolean done = exchange(toChild, fromChild, getinfoJson, new byte[0]);
            for (int i = 0; i < chunks.size() && !done; i++) {
                boolean last = hold <= 0 && i == chunks.size() - 1;
                done = exchange(toChild, fromChild, "{\"action\":\"execute\",\"finished\":" + last + "}", chunks.get(i));
            }
            if (!done && hold > 0) {
                Thread.sleep((long) (hold * 1000));
            }
            while (!done) {
                done = exchange(toChild, fromChild, "{\"action\":\"execute\",\"finished\":true}", new byte[0]);
            }
            close(toChild);
            while (print(readReply(fromChild)) != null) {
                // print whatever the command still writes
            }
        }
        System.exit(child.waitFor());
    }

    private static void usage(String problem) {
        System.err.println("SearchDriver: " + problem + "\nusage: SearchDriver --uri http://127.0.0.1:N [--session-key K]"
                + " [--app SA-ITOA] [--user admin] [--sid S] [--arg k=v]... [--events FILE.csv] [--chunk-size 1000]"
                + " [--lines] [--pulses N] [--pulse-interval SEC] [--stderr FILE] -- command...");
        System.exit(2);
    }

    /** The CSV rows as chunk bodies of up to chunkSize rows, each with the header row first; no rows: one empty body. */
    private static List<byte[]> chunks(String file, int chunkSize) throws IOException {
        List<byte[]> out = new ArrayList<>();
        if (file != null) {
            CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get();
            try (CSVParser parser = CSVParser.parse(new File(file), StandardCharsets.UTF_8, format)) {
                List<String> header = parser.getHeaderNames();
                StringBuilder body = null;
                int rows = 0;
                for (CSVRecord record : parser) {
                    if (body == null) {
                        body = new StringBuilder(row(header));
                    }
                    List<String> values = new ArrayList<>(record.toList());
                    while (values.size() < header.size()) {
                        values.add("");
                    }
                    body.append(row(values.subList(0, header.size())));
                    if (++rows == chunkSize) {
                        out.add(body.toString().getBytes(StandardCharsets.UTF_8));
                        body = null;
                        rows = 0;
                    }
                }
                if (body != null) {
                    out.add(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        if (out.isEmpty()) {
            out.add(new byte[0]);
        }
        return out;
    }

    private static String row(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            boolean quote = v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")
                    || !v.equals(v.trim());
            sb.append(quote ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
        }
        return sb.append('\n').toString();
    }

    /** Sends one framed chunk and prints the reply; true when the reply says finished or there is none. */
    private static boolean exchange(OutputStream to, InputStream from, String meta, byte[] body) throws IOException {
        byte[] m = meta.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.writeBytes(("chunked 1.0," + m.length + "," + body.length + "\n").getBytes(StandardCharsets.UTF_8));
        chunk.writeBytes(m);
        chunk.writeBytes(body);
        if (!send(to, chunk.toByteArray())) {
            return true;
        }
        Reply reply = print(readReply(from));
        return reply == null || reply.finished();
    }

    /** Writes and flushes; false when the command no longer reads. */
    private static boolean send(OutputStream to, byte[] bytes) {
        try {
            to.write(bytes);
            to.flush();
            return true;
        } catch (IOException e) {
            System.err.println("driver: command's stdin closed: " + e.getMessage());
            return false;
        }
    }

    private static void close(OutputStream to) {
        try {
            to.close();
        } catch (IOException e) {
            // the command is gone already
        }
    }

    /** Reads one framed reply; null at the end of the command's output (or on a line that is no chunk header). */
    private static Reply readReply(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String header = line.toString(StandardCharsets.UTF_8);
        Matcher m = HEADER.matcher(header);
        if (!m.matches()) {
            System.err.println("driver: not a chunk header, stopping: " + header);
            return null;
        }
        Reply reply = new Reply();
        reply.meta = new String(in.readNBytes(Integer.parseInt(m.group(1))), StandardCharsets.UTF_8);
        reply.body = in.readNBytes(Integer.parseInt(m.group(2)));
        return reply;
    }

    private static Reply print(Reply reply) {
        if (reply != null) {
            synchronized (System.out) {
                System.out.println(reply.meta);
                if (reply.body.length > 0) {
                    System.out.write(reply.body, 0, reply.body.length);
                    if (reply.body[reply.body.length - 1] != '\n') {
                        System.out.println();
                    }
                }
                System.out.flush();
            }
        }
        return reply;
    }
}
