// Stand-in for the host server (its REST API and its event collector): replaces the real server,
// which can't be had here. Plain http on 127.0.0.1, all state in memory, written from the callers.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the host's REST calls the programs make: KV store collections, search jobs over the
 * events it holds, event collector settings and ingestion, messages, conf files and properties,
 * saved searches, inputs, passwords, login, server info and the event management interface.
 * Conf files, inputs, saved searches, passwords and messages all live in one map of conf stanzas.
 * GET /standin/calls and /standin/index/&lt;name&gt; read back what the programs did; POST
 * /standin/fail/&lt;name&gt; makes a KV collection or conf file answer 500 from then on.
 */
public class HostServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern TERM = Pattern.compile("([A-Za-z_][\\w.:-]*)=(.*)", Pattern.DOTALL);
    private static final Pattern RELATIVE_TIME = Pattern.compile("([+-])(\\d*)([a-z]*)(@.*)?");

    private final int port;
    /** KV collections (and the itoa_interface objects, under "itoa:" names): name, key, record. */
    private final Map<String, Map<String, ObjectNode>> kv = new HashMap<>();
    /** KV collections and conf files made to answer 500, by POST /standin/fail/&lt;name&gt;. */
    private final Set<String> failing = new TreeSet<>();
    /** Conf files: conf name, stanza, key, value. */
    private final Map<String, Map<String, Map<String, String>>> confs = new HashMap<>();
    /** Indexed events by index name; every value is a string. */
    private final Map<String, List<Map<String, String>>> indexes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> jobs = new HashMap<>();
    private final Map<String, ObjectNode> notableObjects = new HashMap<>();
    private final ArrayNode calls = MAPPER.createArrayNode();
    private int jobCount;
    private int ackCount;

    public HostServer(int port) {
        this.port = port;
        String[] statuses = {"Unassigned", "New", "In Progress", "Pending", "Resolved", "Closed"};
        for (int i = 0; i < statuses.length; i++) {
            set(stanza("itsi_notable_event_status", String.valueOf(i)),
                    "label", statuses[i], "end", i == 5 ? "1" : "0", "default", i == 1 ? "1" : "0", "disabled", "0");
        }
        String[] severities = {"Info", "Normal", "Low", "Medium", "High", "Critical"};
        for (int i = 0; i < severities.length; i++) {
            set(stanza("itsi_notable_event_severity", String.valueOf(i + 1)),
                    "label", severities[i], "default", i == 0 ? "1" : "0", "disabled", "0");
        }
        conf("app_common_flags");
        conf("messages");
        conf("passwords");
        set(stanza("savedsearches", "itsi_event_grouping"), "disabled", "0");
        set(stanza("inputs:http", "http"), "port", String.valueOf(port), "enableSSL", "0", "disabled", "0");
        set(stanza("inputs:itsi_nats_mod_input", "nats_mod_input"), "disabled", "1");
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            }
        }
        new HostServer(port).start();
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.err.println("standin.HostServer listening on http://127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One request as the handlers see it: decoded path segments, query and form values, body. */
    private static class Request {
        String method;
        List<String> path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        String body;
        String authorization;

        boolean json() {
            return "json".equals(form.get("output_mode"));
        }
    }

    private static class Response {
        final int status;
        final String type;
        final String body;

        Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Response resp;
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = segments(ex.getRequestURI().getRawPath());
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r.authorization = ex.getRequestHeaders().getFirst("Authorization");
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            r.form.putAll(r.query);
            String trimmed = r.body.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                parseForm(trimmed, r.form);
            }
            resp = dispatch(r);
        } catch (Exception e) {
            resp = error(500, String.valueOf(e));
            e.printStackTrace();
        }
        String query = ex.getRequestURI().getRawQuery();
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query) + " -> " + resp.status);
        byte[] bytes = resp.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.type + "; charset=UTF-8");
        ex.sendResponseHeaders(resp.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Splits the raw path and percent-decodes each segment; "http:" "" "x" is joined to "http://x". */
    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            out.add(percentDecode(s));
        }
        if (!out.isEmpty()) {
            out.remove(0);
        }
        for (int i = 0; i + 2 < out.size(); i++) {
            if (out.get(i).endsWith(":") && out.get(i + 1).isEmpty()) {
                out.set(i, out.get(i) + "//" + out.get(i + 2));
                out.remove(i + 1);
                out.remove(i + 1);
            }
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Reads k=v&amp;k=v (URL-encoded; text that does not decode is kept as it is). */
    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(formDecode(k), formDecode(v));
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Response json(int status, Object body) {
        try {
            return new Response(status, "application/json", MAPPER.writeValueAsString(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response error(int status, String text) {
        ObjectNode message = MAPPER.createObjectNode().put("type", "ERROR").put("text", text);
        ObjectNode body = MAPPER.createObjectNode();
        body.putArray("messages").add(message);
        return json(status, body);
    }

    private static Response notFound(Request r) {
        return error(404, "Not Found: /" + String.join("/", r.path));
    }

    private static String at(List<String> list, int i) {
        return i < list.size() ? list.get(i) : null;
    }

    // ------------------------------------------------------------------ routing

    private synchronized Response dispatch(Request r) throws IOException {
        // Only the collector endpoint reads the Authorization header. Every other call is answered
        // without any session key or token, whereas the real server answers 401 to an
        // unauthenticated REST call.
        List<String> p = r.path;
        if ("standin".equals(at(p, 0))) {
            if ("calls".equals(at(p, 1)) && p.size() == 2) {
                return json(200, calls);
            }
            if ("index".equals(at(p, 1)) && p.size() == 3) {
                return json(200, indexes.getOrDefault(p.get(2), List.of()));
            }
            if ("fail".equals(at(p, 1)) && p.size() == 3 && r.method.equals("POST")) {
                failing.add(p.get(2));
                return json(200, Map.of("failing", failing));
            }
            return notFound(r);
        }
        List<String> rest;
        if ("services".equals(at(p, 0))) {
            rest = p.subList(1, p.size());
        } else if ("servicesNS".equals(at(p, 0)) && p.size() >= 3) {
            rest = p.subList(3, p.size());
        } else {
            return notFound(r);
        }
        String a = at(rest, 0);
        String b = at(rest, 1);
        if (a == null) {
            return notFound(r);
        }
        if (a.equals("storage") && "collections".equals(b) && "data".equals(at(rest, 2))
                && rest.size() >= 4 && rest.size() <= 5) {
            return failing.contains(rest.get(3)) ? error(500, "KV store collection " + rest.get(3) + " is failing")
                    : kvData(r, rest.get(3), at(rest, 4), false);
        }
        if (a.equals("itoa_interface") && rest.size() >= 3 && rest.size() <= 4) {
            return kvData(r, "itoa:" + rest.get(2), at(rest, 3), true);
        }
        if (a.equals("search") && "jobs".equals(b)) {
            return searchJobs(r, rest.subList(2, rest.size()));
        }
        if (a.equals("data") && "inputs".equals(b) && rest.size() >= 3) {
            return inputs(r, rest.get(2), rest.subList(3, rest.size()));
        }
        if (a.equals("collector")) {
            return collector(r, b);
        }
        if (a.equals("messages") && rest.size() <= 2) {
            if (b == null && r.method.equals("POST")) {
                String name = r.form.get("name");
                if (name == null) {
                    return error(400, "name is required");
                }
                Map<String, String> s = stanza("messages", name);
                s.put("message", r.form.getOrDefault("value", ""));
                s.put("severity", r.form.getOrDefault("severity", "info"));
                return entries(200, List.of(name), "messages");
            }
            return entities(r, "messages", b, null, null);
        }
        if (a.equals("configs") && b != null && b.startsWith("conf-") && rest.size() <= 4) {
            return failing.contains(b.substring(5)) ? error(500, "Conf file " + b.substring(5) + " is failing")
                    : entities(r, b.substring(5), at(rest, 2), at(rest, 3), "");
        }
        if (a.equals("properties") && rest.size() >= 3 && rest.size() <= 4) {
            return properties(r, b, rest.get(2), at(rest, 3));
        }
        if (a.equals("saved") && "searches".equals(b) && rest.size() <= 4) {
            return entities(r, "savedsearches", at(rest, 2), at(rest, 3), "");
        }
        if (a.equals("storage") && "passwords".equals(b) && rest.size() <= 3) {
            return passwords(r, at(rest, 2));
        }
        if (a.equals("server") && "info".equals(b) && rest.size() == 2 && r.method.equals("GET")) {
            // Server info gives fixed values, not this machine's actual settings as the real
            // server reports them.
            ObjectNode content = MAPPER.createObjectNode().put("instance_type", "").put("version", "9.1.0")
                    .put("serverName", "standin").put("product_type", "enterprise");
            content.putArray("server_roles").add("search_head").add("kv_store");
            return json(200, entryList(List.of(entry("server-info", content))));
        }
        if (a.equals("auth") && "login".equals(b) && r.method.equals("POST")) {
            // Any username and password, even none, get a fresh random session key. The real
            // server refuses a wrong login with 401.
            String key = UUID.randomUUID().toString();
            return r.json() ? json(200, Map.of("sessionKey", key))
                    : new Response(200, "text/xml", "<response><sessionKey>" + key + "</sessionKey></response>");
        }
        if (a.equals("event_management_interface") && b != null) {
            return notableEvents(r, rest.subList(1, rest.size()));
        }
        return notFound(r);
    }

    // ------------------------------------------------------------------ KV store

    /** One KV collection: insert, read, query, update, batch_save and delete, as the KV store answers them. */
    private Response kvData(Request r, String collection, String key, boolean upsert) throws IOException {
        Map<String, ObjectNode> c = kv.computeIfAbsent(collection, k -> new LinkedHashMap<>());
        if (key == null) {
            switch (r.method) {
                case "GET":
                    return json(200, kvQuery(c, r.query));
                case "POST": {
                    JsonNode body = MAPPER.readTree(r.body);
                    if (body == null || !body.isObject()) {
                        return error(400, "A JSON object is required");
                    }
                    ObjectNode record = (ObjectNode) body;
                    String k = record.hasNonNull("_key") ? record.get("_key").asText() : newKey();
                    if (c.containsKey(k)) {
                        return error(409, "A document with the same key already exists: " + k);
                    }
                    record.put("_key", k);
                    c.put(k, record);
                    return json(201, Map.of("_key", k));
                }
                case "DELETE":
                    if (r.query.containsKey("query")) {
                        JsonNode q = MAPPER.readTree(r.query.get("query"));
                        c.values().removeIf(rec -> matches(rec, q));
                    } else {
                        c.clear();
                    }
                    return new Response(200, "application/json", "");
                default:
                    return notFound(r);
            }
        }
        if (key.equals("batch_save") && r.method.equals("POST")) {
            JsonNode body = MAPPER.readTree(r.body);
            if (body == null || !body.isArray()) {
                return error(400, "A JSON array is required");
            }
            ArrayNode keys = MAPPER.createArrayNode();
            for (JsonNode item : body) {
                if (item.isObject()) {
                    String k = item.hasNonNull("_key") ? item.get("_key").asText() : newKey();
                    ((ObjectNode) item).put("_key", k);
                    c.put(k, (ObjectNode) item);
                    keys.add(k);
                }
            }
            return json(200, keys);
        }
        ObjectNode found = c.get(key);
        switch (r.method) {
            case "GET":
                return found == null ? error(404, "Could not find object.") : json(200, found);
            case "POST": {
                if (found == null && !upsert) {
                    return error(404, "Could not find object.");
                }
                JsonNode body = MAPPER.readTree(r.body);
                if (body == null || !body.isObject()) {
                    return error(400, "A JSON object is required");
                }
                ((ObjectNode) body).put("_key", key);
                c.put(key, (ObjectNode) body);
                return json(200, Map.of("_key", key));
            }
            case "DELETE":
                return c.remove(key) == null ? error(404, "Could not find object.")
                        : new Response(200, "application/json", "");
            default:
                return notFound(r);
        }
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** query, sort (field[:1|-1],...), skip, limit and fields (_key always kept). */
    private static ArrayNode kvQuery(Map<String, ObjectNode> c, Map<String, String> params) throws IOException {
        JsonNode q = params.containsKey("query") ? MAPPER.readTree(params.get("query")) : null;
        List<ObjectNode> rows = new ArrayList<>();
        for (ObjectNode rec : c.values()) {
            if (q == null || matches(rec, q)) {
                rows.add(rec);
            }
        }
        String sort = params.get("sort");
        if (sort != null && !sort.isEmpty()) {
            Comparator<ObjectNode> cmp = null;
            for (String part : sort.split(",")) {
                String[] fd = part.trim().split(":");
                String field = fd[0];
                int dir = fd.length > 1 && fd[1].trim().equals("-1") ? -1 : 1;
                Comparator<ObjectNode> one = (x, y) -> dir * order(x.get(field), y.get(field));
                cmp = cmp == null ? one : cmp.thenComparing(one);
            }
            rows.sort(cmp);
        }
        int skip = params.containsKey("skip") ? Integer.parseInt(params.get("skip")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 0;
        List<String> fields = params.containsKey("fields") && !params.get("fields").isEmpty()
                ? Arrays.asList(params.get("fields").split(",")) : null;
        ArrayNode out = MAPPER.createArrayNode();
        for (int i = skip; i < rows.size() && (limit <= 0 || out.size() < limit); i++) {
            ObjectNode rec = rows.get(i);
            if (fields != null) {
                ObjectNode kept = MAPPER.createObjectNode();
                rec.properties().forEach(e -> {
                    if (e.getKey().equals("_key") || fields.contains(e.getKey())) {
                        kept.set(e.getKey(), e.getValue());
                    }
                });
                rec = kept;
            }
            out.add(rec);
        }
        return out;
    }

    /** A KV query: field equality, $and, $or, $not/$nor, and per field $gt $gte $lt $lte $ne $eq $in $nin $exists. */
    private static boolean matches(JsonNode rec, JsonNode q) {
        for (Map.Entry<String, JsonNode> e : q.properties()) {
            String name = e.getKey();
            JsonNode cond = e.getValue();
            if (name.equals("$and") || name.equals("$or") || name.equals("$not") || name.equals("$nor")) {
                int hits = 0;
                for (JsonNode sub : cond) {
                    hits += matches(rec, sub) ? 1 : 0;
                }
                boolean ok = name.equals("$and") ? hits == cond.size() : name.equals("$or") ? hits > 0 : hits == 0;
                if (!ok) {
                    return false;
                }
                continue;
            }
            JsonNode v = rec.get(name);
            if (cond.isObject() && cond.size() > 0 && cond.fieldNames().next().startsWith("$")) {
                for (Map.Entry<String, JsonNode> op : cond.properties()) {
                    if (!test(v, op.getKey(), op.getValue())) {
                        return false;
                    }
                }
            } else if (!equal(v, cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonNode v, String op, JsonNode arg) {
        switch (op) {
            case "$eq": return equal(v, arg);
            case "$ne": return !equal(v, arg);
            case "$gt": { Integer c = compare(v, arg); return c != null && c > 0; }
            case "$gte": { Integer c = compare(v, arg); return c != null && c >= 0; }
            case "$lt": { Integer c = compare(v, arg); return c != null && c < 0; }
            case "$lte": { Integer c = compare(v, arg); return c != null && c <= 0; }
            case "$in": {
                for (JsonNode one : arg) {
                    if (equal(v, one)) {
                        return true;
                    }
                }
                return false;
            }
            case "$nin": return !test(v, "$in", arg);
            case "$exists": return (v != null && !v.isNull()) == arg.asBoolean();
            default: return false;
        }
    }

    private static boolean equal(JsonNode v, JsonNode arg) {
        if (arg == null || arg.isNull()) {
            return v == null || v.isNull();
        }
        if (v == null || v.isNull()) {
            return false;
        }
        if (v.isArray()) {
            for (JsonNode one : v) {
                if (equal(one, arg)) {
                    return true;
                }
            }
            return false;
        }
        Integer c = compare(v, arg);
        return c != null ? c == 0 : v.equals(arg);
    }

    /** Numbers (or numeric strings) numerically, strings as text; null when they can't be compared. */
    private static Integer compare(JsonNode v, JsonNode arg) {
        if (v == null || v.isNull() || arg == null || arg.isNull() || v.isContainerNode() || arg.isContainerNode()) {
            return null;
        }
        Double x = number(v);
        Double y = number(arg);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        if (v.isTextual() && arg.isTextual()) {
            return v.asText().compareTo(arg.asText());
        }
        return null;
    }

    private static Double number(JsonNode n) {
        if (n.isNumber()) {
            return n.asDouble();
        }
        if (n.isTextual()) {
            try {
                return Double.parseDouble(n.asText().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Sort order: missing and null first, then numbers, then text. */
    private static int order(JsonNode x, JsonNode y) {
        boolean nx = x == null || x.isNull();
        boolean ny = y == null || y.isNull();
        if (nx || ny) {
            return nx == ny ? 0 : nx ? -1 : 1;
        }
        Integer c = compare(x, y);
        if (c != null) {
            return c;
        }
        return Boolean.compare(number(x) == null, number(y) == null);
    }

    // ------------------------------------------------------------------ search jobs

    private Response searchJobs(Request r, List<String> rest) {
        if (rest.isEmpty() && r.method.equals("POST")) {
            String search = r.form.getOrDefault("search", "");
            // The search runs to completion inside this POST, so the job is already done when its
            // sid is returned. On the real server a job is dispatched and keeps running while the
            // caller polls it.
            List<Map<String, String>> rows = runSearch(search, r.form.get("earliest_time"), r.form.get("latest_time"));
            String sid = (System.currentTimeMillis() / 1000) + "." + (++jobCount);
            jobs.put(sid, rows);
            System.err.println("search job " + sid + ": " + rows.size() + " rows for: " + search);
            return r.json() ? json(201, Map.of("sid", sid))
                    : new Response(201, "text/xml", "<response><sid>" + sid + "</sid></response>");
        }
        if (rest.isEmpty() || !r.method.equals("GET") || !jobs.containsKey(rest.get(0))) {
            return notFound(r);
        }
        String sid = rest.get(0);
        List<Map<String, String>> rows = jobs.get(sid);
        if (rest.size() == 1) {
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("sid", sid);
            // isDone is always true, and the sid stays in jobs for the life of the process
            // whatever ttl says. The real server reports progress while the job runs and removes
            // the job once its ttl runs out.
            content.put("isDone", true);
            content.put("isFailed", false);
            content.put("dispatchState", "DONE");
            content.put("resultCount", rows.size());
            content.put("eventCount", rows.size());
            content.put("ttl", 600);
            content.put("runDuration", 0.001);
            content.put("messages", Map.of());
            return json(200, entryList(List.of(entry(sid, MAPPER.valueToTree(content)))));
        }
        // results and events give the same rows here. On the real server, events are the matched
        // events and results are what the whole search produced.
        if (rest.size() != 2 || !(rest.get(1).equals("results") || rest.get(1).equals("events"))) {
            return notFound(r);
        }
        int offset = r.query.containsKey("offset") ? Integer.parseInt(r.query.get("offset")) : 0;
        int count = r.query.containsKey("count") ? Integer.parseInt(r.query.get("count")) : 100;
        int end = count <= 0 ? rows.size() : Math.min(rows.size(), offset + count);
        List<Map<String, String>> page = offset >= end ? List.of() : rows.subList(offset, end);
        if (r.json()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("preview", false);
            body.put("init_offset", offset);
            body.put("results", page);
            return json(200, body);
        }
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<results preview='0'>\n");
        for (int i = 0; i < page.size(); i++) {
            xml.append("<result offset='").append(offset + i).append("'>\n");
            for (Map.Entry<String, String> f : page.get(i).entrySet()) {
                xml.append("<field k='").append(xmlEscape(f.getKey())).append("'>");
                if (f.getKey().equals("_raw")) {
                    xml.append("<v xml:space='preserve' trunc='0'>").append(xmlEscape(f.getValue())).append("</v>");
                } else {
                    xml.append("<value><text>").append(xmlEscape(f.getValue())).append("</text></value>");
                }
                xml.append("</field>\n");
            }
            xml.append("</result>\n");
        }
        return new Response(200, "text/xml", xml.append("</results>\n").toString());
    }

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Reads only the part before the first "|": index=NAME terms (at least one is needed, else no
     * rows), earliest=/latest= terms, and field=value terms, AND-ed (values may hold * wildcards and
     * are matched ignoring case). Other terms are ignored and logged. Newest events first; _time is
     * given as epoch seconds with milliseconds.
     */
    private List<Map<String, String>> runSearch(String search, String earliestArg, String latestArg) {
        // The one search macro the programs use, as the app defines it.
        search = search.replace("`itsi_event_management_group_index`", "index=itsi_grouped_alerts");
        double now = System.currentTimeMillis() / 1000.0;
        Double earliest = parseTime(earliestArg, now);
        Double latest = parseTime(latestArg, now);
        List<String> indexNames = new ArrayList<>();
        List<String[]> terms = new ArrayList<>();
        List<String> tokens = tokenize(search);
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (i == 0 && t.equalsIgnoreCase("search")) {
                continue;
            }
            Matcher m = TERM.matcher(t);
            if (!m.matches()) {
                System.err.println("search: ignored term " + t);
                continue;
            }
            String name = m.group(1);
            if (name.equalsIgnoreCase("index")) {
                indexNames.add(m.group(2));
            } else if (name.equalsIgnoreCase("earliest")) {
                earliest = parseTime(m.group(2), now);
            } else if (name.equalsIgnoreCase("latest")) {
                latest = parseTime(m.group(2), now);
            } else {
                terms.add(new String[] {name, m.group(2)});
            }
        }
        List<Map<String, String>> rows = new ArrayList<>();
        if (indexNames.isEmpty()) {
            System.err.println("search: no index= term, no rows: " + search);
            return rows;
        }
        for (Map.Entry<String, List<Map<String, String>>> index : indexes.entrySet()) {
            if (indexNames.stream().noneMatch(n -> glob(n, index.getKey()))) {
                continue;
            }
            for (Map<String, String> event : index.getValue()) {
                double time;
                try {
                    time = Double.parseDouble(event.get("_time"));
                } catch (RuntimeException e) {
                    continue;
                }
                if ((earliest != null && time < earliest) || (latest != null && time >= latest)) {
                    continue;
                }
                if (terms.stream().allMatch(t -> event.get(t[0]) != null && glob(t[1], event.get(t[0])))) {
                    Map<String, String> row = new LinkedHashMap<>(event);
                    row.put("_time", String.format(Locale.ROOT, "%.3f", time));
                    rows.add(row);
                }
            }
        }
        rows.sort(Comparator.comparingDouble((Map<String, String> e) -> Double.parseDouble(e.get("_time"))).reversed());
        return rows;
    }

    /** Splits at blanks outside double quotes, dropping the quotes, and stops at the first "|" outside quotes. */
    private static List<String> tokenize(String search) {
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < search.length(); i++) {
            char c = search.charAt(i);
            if (quoted && c == '\\' && i + 1 < search.length()) {
                cur.append(search.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (!quoted && c == '|') {
                break;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (any || cur.length() > 0) {
                    tokens.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (any || cur.length() > 0) {
            tokens.add(cur.toString());
        }
        return tokens;
    }

    private static boolean glob(String pattern, String value) {
        StringBuilder re = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** Epoch seconds, "now", or relative (-15m, -1h, +3600s, -1d@d with the snap ignored); null = no bound. */
    private static Double parseTime(String s, double now) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim().toLowerCase();
        if (s.startsWith("rt")) {
            s = s.substring(2);
        }
        if (s.equals("now") || s.isEmpty() || s.startsWith("@")) {
            return now;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // relative below
        }
        Matcher m = RELATIVE_TIME.matcher(s);
        if (!m.matches()) {
            System.err.println("search: unreadable time " + s + ", no bound");
            return null;
        }
        double n = m.group(2).isEmpty() ? 1 : Double.parseDouble(m.group(2));
        String unit = m.group(3);
        // A month counts as 30 days and a year as 365. The real server steps by calendar months
        // and years instead.
        double seconds = unit.isEmpty() || unit.startsWith("s") ? 1
                : unit.startsWith("mon") ? 30 * 86400
                : unit.startsWith("m") ? 60
                : unit.startsWith("h") ? 3600
                : unit.startsWith("d") ? 86400
                : unit.startsWith("w") ? 7 * 86400
                : unit.startsWith("y") ? 365 * 86400 : 1;
        return now + (m.group(1).equals("-") ? -1 : 1) * n * seconds;
    }

    // ------------------------------------------------------------------ event collector

    /**
     * data/inputs/http[/http | /http://NAME][/enable|/disable] and data/inputs/KIND/NAME[/enable|/disable].
     * A token is created by POST name=... to data/inputs/http or (as the callers do) data/inputs/http/http.
     */
    private Response inputs(Request r, String kind, List<String> rest) {
        String conf = "inputs:" + kind;
        if (rest.size() > 2) {
            return notFound(r);
        }
        String name = at(rest, 0);
        if (kind.equals("http") && (name == null || name.equals("http") && rest.size() == 1)
                && r.method.equals("POST") && r.form.containsKey("name")) {
            String token = r.form.get("name");
            if (token == null) {
                return error(400, "name is required");
            }
            String stanza = "http://" + token;
            if (conf(conf).containsKey(stanza)) {
                return error(409, "An object with name=" + token + " already exists");
            }
            Map<String, String> s = stanza(conf, stanza);
            set(s, "token", UUID.randomUUID().toString(), "index", "", "source", "", "sourcetype", "", "disabled", "0");
            r.form.forEach((k, v) -> {
                if (!k.equals("name") && !k.equals("output_mode")) {
                    s.put(k, v);
                }
            });
            return entries(201, List.of(stanza), conf);
        }
        return entities(r, conf, name, at(rest, 1), null);
    }

    /** POST collector[/event] stores the events; POST collector/ack answers every ack as done. */
    private Response collector(Request r, String what) throws IOException {
        // Events arrive on the same port as the REST API, as the inputs:http stanza written in the
        // constructor says. The real server takes them on the collector's own port, 8088 unless it
        // is configured otherwise.
        if (!r.method.equals("POST")) {
            return notFound(r);
        }
        if ("ack".equals(what)) {
            ObjectNode acks = MAPPER.createObjectNode();
            JsonNode body = MAPPER.readTree(r.body);
            if (body != null && body.has("acks")) {
                for (JsonNode id : body.get("acks")) {
                    // Every id below ackCount counts as done at once, because events are stored
                    // within their POST, and this endpoint asks for no token. The real collector
                    // reports an ack only after its events are indexed.
                    acks.put(id.asText(), id.asInt() < ackCount);
                }
            }
            return json(200, Map.of("acks", acks));
        }
        if (what != null && !what.equals("event")) {
            return notFound(r);
        }
        if (r.authorization == null || r.authorization.isBlank()) {
            return json(401, Map.of("text", "Token is required", "code", 2));
        }
        String token = r.authorization.replaceFirst("^(Splunk|Bearer)\\s+", "").trim();
        Map<String, String> settings = null;
        for (Map.Entry<String, Map<String, String>> s : conf("inputs:http").entrySet()) {
            if (token.equals(s.getValue().get("token")) && !isTrue(s.getValue().get("disabled"))) {
                settings = s.getValue();
            }
        }
        // A disabled token gets the same 403 with code 4 as an unknown one. The real collector
        // answers a disabled token with code 1, "Token disabled".
        if (settings == null) {
            return json(403, Map.of("text", "Invalid token", "code", 4));
        }
        List<JsonNode> posted = new ArrayList<>();
        try (MappingIterator<JsonNode> it = MAPPER.readerFor(JsonNode.class).readValues(r.body)) {
            while (it.hasNext()) {
                posted.add(it.next());
            }
        } catch (IOException | RuntimeException e) {
            return json(400, Map.of("text", "Invalid data format", "code", 6));
        }
        for (int i = 0; i < posted.size(); i++) {
            if (!posted.get(i).isObject() || !posted.get(i).hasNonNull("event")) {
                return json(400, Map.of("text", "Event field is required", "code", 12, "invalid-event-number", i));
            }
        }
        String now = String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0);
        for (JsonNode p : posted) {
            JsonNode event = p.get("event");
            Map<String, String> e = new LinkedHashMap<>();
            if (event.isObject()) {
                event.properties().forEach(f -> e.put(f.getKey(), text(f.getValue())));
            }
            if (p.has("fields") && p.get("fields").isObject()) {
                p.get("fields").properties().forEach(f -> e.put(f.getKey(), text(f.getValue())));
            }
            // Any index named in the event is accepted and created on first use. The real
            // collector rejects an index that does not exist or that the token may not write to.
            String index = pick(p, "index", settings.get("index"), "main");
            e.put("_time", pick(p, "time", null, now));
            e.put("host", pick(p, "host", settings.get("host"), "localhost"));
            e.put("source", pick(p, "source", settings.get("source"), "http:standin"));
            e.put("sourcetype", pick(p, "sourcetype", settings.get("sourcetype"), "httpevent"));
            e.put("index", index);
            e.put("_indextime", now);
            e.put("_raw", event.isTextual() ? event.asText() : event.toString());
            indexes.computeIfAbsent(index, k -> new ArrayList<>()).add(e);
        }
        // An ackId is returned for every accepted batch. The real collector includes one only when
        // acknowledgment is enabled for the token.
        return json(200, Map.of("text", "Success", "code", 0, "ackId", ackCount++));
    }

    private static String pick(JsonNode p, String field, String fallback, String last) {
        if (p.hasNonNull(field) && !text(p.get(field)).isEmpty()) {
            return text(p.get(field));
        }
        return fallback != null && !fallback.isEmpty() ? fallback : last;
    }

    private static String text(JsonNode n) {
        if (n.isNumber()) {
            return n.decimalValue().toPlainString();
        }
        return n.isValueNode() ? n.asText() : n.toString();
    }

    // ------------------------------------------------------------------ conf stanzas

    private Map<String, Map<String, String>> conf(String name) {
        return confs.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private Map<String, String> stanza(String conf, String stanza) {
        return conf(conf).computeIfAbsent(stanza, k -> new LinkedHashMap<>());
    }

    private static void set(Map<String, String> stanza, String... keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            stanza.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    private static boolean isTrue(String v) {
        return v != null && Arrays.asList("1", "true", "t", "yes", "y", "on").contains(v.trim().toLowerCase());
    }

    /**
     * The stanzas of a conf as host entities. GET lists them (404 for a conf never written) or
     * reads one (404 when absent); POST to the collection with name= creates one (409 when it
     * exists; prefix null: not allowed); POST to a stanza writes its form values (creating it);
     * /enable and /disable set disabled; DELETE removes one.
     */
    private Response entities(Request r, String conf, String stanza, String action, String createPrefix) {
        Map<String, Map<String, String>> c = confs.get(conf);
        if (stanza == null) {
            if (r.method.equals("GET")) {
                return c == null ? notFound(r) : entries(200, new ArrayList<>(c.keySet()), conf);
            }
            if (r.method.equals("POST") && createPrefix != null && r.form.get("name") != null) {
                String name = createPrefix + r.form.get("name");
                if (c != null && c.containsKey(name)) {
                    return error(409, "An object with name=" + name + " already exists");
                }
                return write(r, conf, name, 201);
            }
            return notFound(r);
        }
        Map<String, String> s = c == null ? null : c.get(stanza);
        if (action != null) {
            if (!r.method.equals("POST") || s == null || !(action.equals("enable") || action.equals("disable"))) {
                return notFound(r);
            }
            s.put("disabled", action.equals("enable") ? "0" : "1");
            return entries(200, List.of(stanza), conf);
        }
        switch (r.method) {
            case "GET":
                return s == null ? notFound(r) : entries(200, List.of(stanza), conf);
            case "POST":
                return write(r, conf, stanza, 200);
            case "DELETE":
                if (s == null) {
                    return notFound(r);
                }
                c.remove(stanza);
                return entries(200, new ArrayList<>(c.keySet()), conf);
            default:
                return notFound(r);
        }
    }

    private Response write(Request r, String conf, String stanza, int status) {
        Map<String, String> s = stanza(conf, stanza);
        r.form.forEach((k, v) -> {
            if (!k.equals("name") && !k.equals("output_mode")) {
                s.put(k, v);
            }
        });
        return entries(status, List.of(stanza), conf);
    }

    /** {"entry":[{"name":..,"content":{..}}]}; values are strings, except disabled, which is a boolean. */
    private Response entries(int status, List<String> stanzas, String conf) {
        List<ObjectNode> list = new ArrayList<>();
        for (String name : stanzas) {
            ObjectNode content = MAPPER.createObjectNode();
            conf(conf).get(name).forEach((k, v) -> {
                if (k.equals("disabled")) {
                    content.put(k, isTrue(v));
                } else {
                    content.put(k, v);
                }
            });
            list.add(entry(name, content));
        }
        return json(status, entryList(list));
    }

    private static ObjectNode entry(String name, JsonNode content) {
        ObjectNode e = MAPPER.createObjectNode().put("name", name);
        e.set("content", content);
        return e;
    }

    private static ObjectNode entryList(List<ObjectNode> list) {
        ObjectNode body = MAPPER.createObjectNode();
        body.putArray("entry").addAll(list);
        return body;
    }

    /** properties/CONF/STANZA/KEY reads one value as plain text; POST to STANZA (k=v) or to KEY (value=v) writes. */
    private Response properties(Request r, String conf, String stanza, String key) {
        if (r.method.equals("POST")) {
            Map<String, String> s = stanza(conf, stanza);
            if (key != null) {
                s.put(key, r.form.getOrDefault("value", ""));
            } else {
                r.form.forEach((k, v) -> {
                    if (!k.equals("output_mode")) {
                        s.put(k, v);
                    }
                });
            }
            return new Response(200, "text/plain", "");
        }
        Map<String, String> s = confs.containsKey(conf) ? confs.get(conf).get(stanza) : null;
        if (!r.method.equals("GET") || key == null || s == null || !s.containsKey(key)) {
            return notFound(r);
        }
        return new Response(200, "text/plain", s.get(key));
    }

    /** storage/passwords: POST name, password[, realm] stores; GET lists or reads one (clear_password). */
    private Response passwords(Request r, String name) {
        if (r.method.equals("POST") && r.form.containsKey("password")) {
            // The stanza is named by the name alone. The real server names a stored credential
            // realm:name: instead.
            String stanza = name != null ? name : r.form.get("name");
            if (stanza == null) {
                return error(400, "name is required");
            }
            if (name == null && confs.containsKey("passwords") && confs.get("passwords").containsKey(stanza)) {
                return error(409, "An object with name=" + stanza + " already exists");
            }
            Map<String, String> s = stanza("passwords", stanza);
            s.put("username", s.getOrDefault("username", stanza));
            s.put("realm", r.form.getOrDefault("realm", s.getOrDefault("realm", "")));
            s.put("clear_password", r.form.get("password"));
            s.put("password", "********");
            return entries(name == null ? 201 : 200, List.of(stanza), "passwords");
        }
        return entities(r, "passwords", name, null, null);
    }

    // ------------------------------------------------------------------ event management interface

    /**
     * Keeps every call (method, path, query, body) for GET /standin/calls. notable_event and
     * notable_event_group objects posted are kept by id (from the path, else _key, group_id or
     * event_id) and can be read back with GET; a GET of an unknown one is a 404.
     */
    private Response notableEvents(Request r, List<String> rest) throws IOException {
        ObjectNode call = MAPPER.createObjectNode().put("method", r.method).put("path", "/" + String.join("/", r.path));
        call.set("query", MAPPER.valueToTree(r.query));
        JsonNode body = null;
        if (!r.body.isBlank()) {
            try {
                body = MAPPER.readTree(r.body);
            } catch (IOException e) {
                body = MAPPER.getNodeFactory().textNode(r.body);
            }
            call.set("body", body);
        }
        calls.add(call);
        String type = rest.get(0);
        String id = at(rest, 1);
        boolean kept = type.equals("notable_event") || type.equals("notable_event_group");
        if (r.method.equals("GET")) {
            if (!kept) {
                return notFound(r);
            }
            if (id == null) {
                ArrayNode all = MAPPER.createArrayNode();
                notableObjects.forEach((k, v) -> {
                    if (k.startsWith(type + "/")) {
                        all.add(v);
                    }
                });
                return json(200, all);
            }
            ObjectNode found = notableObjects.get(type + "/" + id);
            return found == null ? notFound(r) : json(200, found);
        }
        if (kept && body != null && body.isObject()) {
            for (String field : new String[] {"_key", "group_id", "event_id"}) {
                if (id == null && body.hasNonNull(field)) {
                    id = body.get(field).asText();
                }
            }
            if (id != null) {
                ObjectNode stored = notableObjects.computeIfAbsent(type + "/" + id, k -> MAPPER.createObjectNode());
                stored.setAll((ObjectNode) body);
                stored.put("_key", id);
                return json(200, stored);
            }
        }
        return json(200, Map.of("success", true));
    }
}
