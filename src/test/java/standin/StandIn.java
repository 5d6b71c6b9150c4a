package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a stand-in host server in a process of its own, and programs run against it through
 * the search driver, as the host runs them.
 */
public class StandIn implements AutoCloseable {
    public static final String NS = "/servicesNS/nobody/SA-ITOA/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CP = System.getProperty("java.class.path");

    public final String uri;
    private final Process server;
    private final HttpClient http = HttpClient.newHttpClient();

    public StandIn() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed before the server
        // starts so that the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        uri = "http://127.0.0.1:" + port;
        server = new ProcessBuilder(JAVA, "-cp", CP, "standin.HostServer", "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls server info up to 101 times, 100 ms apart, and rethrows the last failure. A
        // refused connection and a body that isn't JSON both arrive as IOException, so both are
        // retried, while any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                get("/services/server/info?output_mode=json");
                return;
            } catch (java.io.IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public JsonNode get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(uri + path)).GET());
    }

    public JsonNode post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(uri + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    public JsonNode delete(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(uri + path)).DELETE());
    }

    /** Stores events (JSON objects with their fields) in an index through the event collector. */
    public void index(String index, String... events) throws Exception {
        String token = UUID.randomUUID().toString();
        // Registers an HTTP input with a fresh UUID as both its name and its token, writing to the
        // given index, so the events below can be posted under that token.
        send(HttpRequest.newBuilder(URI.create(uri + NS + "data/inputs/http")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=" + token + "&index=" + index + "&token=" + token)));
        StringBuilder body = new StringBuilder();
        // Events are appended back to back with no separator, each wrapped with the current epoch
        // second as its time.
        for (String event : events) {
            body.append("{\"time\":").append(System.currentTimeMillis() / 1000).append(",\"event\":").append(event).append('}');
        }
        send(HttpRequest.newBuilder(URI.create(uri + "/services/collector")).header("Authorization", "Splunk " + token)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private JsonNode send(HttpRequest.Builder request) throws Exception {
        // The status code is not checked; whatever body comes back is parsed as JSON.
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return MAPPER.readTree(response.body());
    }

    /** Writes a temporary file, e.g. an events CSV or a properties file. */
    public static String file(String suffix, String content) throws Exception {
        Path path = Files.createTempFile("standin", suffix);
        path.toFile().deleteOnExit();
        return Files.writeString(path, content).toString();
    }

    /**
     * Runs a program's main class through the search driver against this server; returns the
     * driver's output (each reply's metadata line, then its body).
     */
    public String run(List<String> driverArgs, List<String> jvmArgs, String mainClass, String... programArgs) throws Exception {
        // --uri goes first so the driver talks to this server; the test's own driver args follow.
        List<String> args = new ArrayList<>(List.of("--uri", uri));
        args.addAll(driverArgs);
        return drive(args, Map.of(), jvmArgs, mainClass, programArgs);
    }

    /** Runs a program's main class through the search driver, with these environment variables. */
    public static String drive(List<String> driverArgs, Map<String, String> env, List<String> jvmArgs, String mainClass,
                               String... programArgs) throws Exception {
        // Command layout: the driver's own args, then --, then the program's java command with the
        // JVM args before -cp and the program args after the main class.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", CP, "standin.SearchDriver"));
        command.addAll(driverArgs);
        command.add("--");
        command.add(JAVA);
        command.addAll(jvmArgs);
        command.addAll(List.of("-cp", CP, mainClass));
        command.addAll(List.of(programArgs));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().putAll(env);
        Process driver = builder.start();
        // All output is read until the driver closes its stdout before waiting, so a full pipe
        // never blocks it. The 120-second bound therefore only starts after that, and the output
        // is returned whatever the exit.
        String out = new String(driver.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!driver.waitFor(120, TimeUnit.SECONDS)) {
            driver.destroyForcibly();
        }
        return out;
    }

    @Override
    public void close() {
        // destroy only signals the server process; it does not wait for it to end.
        server.destroy();
    }
}
