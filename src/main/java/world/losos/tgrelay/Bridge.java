/*
 * Links a Minecraft server to its peers over plain HTTP, with one hub and any number of spokes. A
 * spoke posts its game events and link codes to the hub. The hub pushes inbound Telegram lines to
 * every spoke and polls each spoke's /status for its name and player count. Every request carries
 * the shared token header and is checked against the local token. Construct the bridge, set self
 * before peers poll it, and call listen to start serving; close stops the server, its workers and
 * the outgoing client.
 */
package world.losos.tgrelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Bridge {

    /**
     * Sent by request and peers on every outgoing call, and read by handle and handleStatus on
     * incoming calls.
     */
    static final String TOKEN_HEADER = "X-TgRelay-Token";

    /**
     * handle reads at most this many bytes (65536), so a longer body is cut off and will usually
     * fail to parse, which gives a 400.
     */
    private static final int MAX_BODY = 64 * 1024;

    /**
     * Relayed text longer than this is cut to its first 4000 characters before the callbacks see
     * it.
     */
    private static final int MAX_LINE = 4_000;

    /**
     * Five minutes (300000 ms) must pass before the same unreachable peer is warned about again.
     */
    private static final long WARN_INTERVAL_MS = 5 * 60_000L;

    /**
     * One spoke's /status answer, as collected by peers.
     */
    static final class Peer {
        final String name;
        final int players;

        Peer(String name, int players) {
            this.name = name;
            this.players = players;
        }
    }

    /** What this server reports about itself on /status. */
    interface Self {
        String name();
        int players();
    }

    private final Messages messages;
    private final Events events;
    private final String token;
    /**
     * True on a spoke. handle then passes text to onInbound and drops link codes; on the hub it
     * passes text to onSpokeEvent.
     */
    private final boolean spoke;
    /**
     * Holds only the URLs that toUri accepted; unparsable entries are dropped without a message.
     */
    private final List<URI> spokes;
    /**
     * Null when the hub URL is missing or unparsable. postEvent then throws, and postLinkCode does
     * nothing.
     */
    private final URI hub;
    private final HttpClient http;
    /**
     * Keyed by URI string. Written from the completion callbacks of async sends, which may run on
     * several threads at once.
     */
    private final Map<String, Long> lastWarn = new ConcurrentHashMap<>();

    private HttpServer server;
    private ExecutorService workers;
    /**
     * Stays null until self is called; handleStatus then answers 0 players and an empty name.
     */
    private Self self;

    void self(Self self) {
        this.self = self;
    }

    Bridge(Messages messages, boolean spoke, String rawToken, List<String> spokeUrls,
           String hubUrl, Events events) {
        this.messages = messages;
        this.events = events;
        // An empty token makes authorised refuse every request, so a bridge without a token
        // answers 401 to all calls.
        this.token = rawToken == null ? "" : rawToken.trim();
        this.spoke = spoke;

        this.spokes = new ArrayList<>();
        for (String url : spokeUrls) {
            URI parsed = toUri(url);
            if (parsed != null) {
                spokes.add(parsed);
            }
        }
        this.hub = toUri(hubUrl);

        // A single client serves every outgoing call. It uses a 5 s connect timeout and HTTP/1.1.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /** How many spokes this hub relays to. */
    int spokeCount() {
        return spokes.size();
    }

    /**
     * Starts the HTTP server.
     *
     * @return the actually bound address as host:port, or null if the bind address is invalid
     */
    String listen(String bind) throws IOException {
        // An unusable bind string returns null before any server or thread pool is created.
        InetSocketAddress address = toAddress(bind);
        if (address == null) {
            return null;
        }

        server = HttpServer.create(address, 0);
        // Two threads serve both contexts, so at most two requests are handled at once, and the
        // Events callbacks run on these threads.
        workers = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "TgRelay-bridge");
            // Must not keep the server process alive.
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        // HttpServer routes by the longest matching path prefix, so /status goes to handleStatus
        // and every other path comes here.
        server.createContext("/", this::handle);
        server.createContext("/status", this::handleStatus);
        server.start();

        InetSocketAddress bound = server.getAddress();
        return bound.getAddress().getHostAddress() + ":" + bound.getPort();
    }

    /** Sends a spoke's event to the hub. Throws on failure. */
    void postEvent(String text, boolean muted) throws Exception {
        if (hub == null) {
            throw new IOException("relay.hub is not set");
        }
        // The JSON is built by hand. The muted flag goes out as a literal true or false under
        // "muted", which is the key handle reads.
        String body = "{\"text\":" + Json.quote(text) + ",\"muted\":" + muted + "}";
        // This blocks the caller until the hub answers or a timeout hits. Any status of 300 or
        // above, redirects included, counts as failure.
        HttpResponse<Void> response = http.send(
                request(hub, body),
                HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() >= 300) {
            throw new IOException("hub answered HTTP " + response.statusCode());
        }
    }

    /** A spoke forwards a link code to the hub. Best effort; failures are only logged. */
    void postLinkCode(String code, String playerId, String playerName) {
        if (hub == null) {
            return;
        }
        String body = "{\"kind\":\"linkcode\",\"code\":" + Json.quote(code)
                + ",\"player\":" + Json.quote(playerId)
                + ",\"name\":" + Json.quote(playerName) + "}";
        // Returns at once. Failures reach warn only, so repeated ones are rate-limited per hub.
        http.sendAsync(request(hub, body), HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null || response.statusCode() >= 300) {
                        // On a transport error the cause of the wrapped exception is logged, not
                        // the wrapper.
                        warn(hub, error != null ? String.valueOf(error.getCause()) : "HTTP " + response.statusCode());
                    }
                });
    }

    /** A hub pushes an inbound Telegram line at every spoke. Best effort, fire and forget. */
    void pushInbound(String text) {
        String body = "{\"text\":" + Json.quote(text) + "}";
        // Each spoke gets its own async request, so one dead spoke does not hold up the others.
        for (URI spoke : spokes) {
            http.sendAsync(request(spoke, body), HttpResponse.BodyHandlers.discarding())
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            warn(spoke, String.valueOf(error.getCause() != null ? error.getCause() : error));
                        } else if (response.statusCode() >= 300) {
                            warn(spoke, "HTTP " + response.statusCode());
                        }
                    });
        }
    }

    /** Name and player count of every reachable spoke. */
    List<Peer> peers() {
        List<Peer> out = new ArrayList<>();
        for (URI spoke : spokes) {
            try {
                HttpResponse<String> response = http.send(
                        HttpRequest.newBuilder(spoke.resolve("/status"))
                                .timeout(Duration.ofMillis(700))
                                .header(TOKEN_HEADER, token)
                                .POST(HttpRequest.BodyPublishers.noBody())
                                .build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() >= 300) {
                    continue;
                }
                Map<String, Object> payload = Json.parseObject(response.body());
                Object name = payload.get("name");
                Object players = payload.get("players");
                // A missing or non-string name falls back to the spoke URI, and a missing or
                // non-numeric player count falls back to 0.
                out.add(new Peer(
                        name instanceof String ? (String) name : spoke.toString(),
                        players instanceof Number ? ((Number) players).intValue() : 0));
            } catch (Exception ignored) {
                // A spoke that does not answer is left out.
            }
        }
        return out;
    }

    /**
     * Fields are nulled after stopping, so a second call skips them. stop(0) does not wait for
     * exchanges still running.
     */
    void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
        try {
            http.close();
        } catch (Exception ignored) {
            // Closing the client is best effort.
        }
    }

    /**
     * Checks run in this order: method, then token, then body. The finally block closes the
     * exchange on every path, including early returns.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String remote = String.valueOf(exchange.getRemoteAddress());
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                respond(exchange, 405);
                return;
            }
            // The token is checked before the body is read, so requests without it are never
            // parsed.
            if (!authorised(exchange.getRequestHeaders().getFirst(TOKEN_HEADER))) {
                TgRelay.log(messages.get("bridge-auth", remote));
                respond(exchange, 401);
                return;
            }

            String raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = new String(in.readNBytes(MAX_BODY), StandardCharsets.UTF_8);
            }

            String text;
            boolean muted;
            try {
                Map<String, Object> json = Json.parseObject(raw);

                // Link codes take their own path and never reach the text checks below.
                if ("linkcode".equals(json.get("kind"))) {
                    String code = json.get("code") instanceof String
                            ? ((String) json.get("code")).trim() : "";
                    String player = json.get("player") instanceof String
                            ? ((String) json.get("player")).trim() : "";
                    String name = json.get("name") instanceof String
                            ? ((String) json.get("name")).trim() : "";
                    // Link codes that arrive on a spoke, and codes with an empty code or player,
                    // still get 204, so the sender cannot tell they were dropped.
                    if (spoke || code.isEmpty() || player.isEmpty()) {
                        respond(exchange, 204);
                        return;
                    }
                    events.onLinkCode(code, player, name);
                    respond(exchange, 204);
                    return;
                }

                text = json.get("text") instanceof String ? ((String) json.get("text")).trim() : null;
                muted = Boolean.TRUE.equals(json.get("muted"));
            } catch (RuntimeException e) {
                TgRelay.log(messages.get("bridge-bad", remote, String.valueOf(e)));
                respond(exchange, 400);
                return;
            }

            // Text that is missing, not a string, or only whitespace is refused with 400.
            if (text == null || text.isEmpty()) {
                respond(exchange, 400);
                return;
            }
            if (text.length() > MAX_LINE) {
                // For example, a 5000-character line reaches the callbacks as its first 4000
                // characters.
                text = text.substring(0, MAX_LINE);
            }

            // A spoke receives inbound lines from the hub; a hub receives events from its spokes.
            if (spoke) {
                events.onInbound(text);
            } else {
                events.onSpokeEvent(text, muted);
            }
            respond(exchange, 204);
        } finally {
            exchange.close();
        }
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        try {
            if (!authorised(exchange.getRequestHeaders().getFirst(TOKEN_HEADER))) {
                respond(exchange, 401);
                return;
            }
            // A null self answers {"players":0,"name":""}.
            String body = "{\"players\":" + (self == null ? 0 : self.players())
                    + ",\"name\":" + Json.quote(self == null ? "" : self.name()) + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The byte length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The configured token is trimmed in the constructor and the header is trimmed here, so
     * surrounding whitespace on either side does not matter.
     */
    private boolean authorised(String header) {
        if (token.isEmpty() || header == null) {
            return false;
        }
        // Compare in constant time so the token cannot be probed by response timing.
        return MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                header.trim().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status) throws IOException {
        // A length of -1 tells HttpServer there is no body. Closing the stream completes the
        // response.
        exchange.sendResponseHeaders(status, -1);
        OutputStream out = exchange.getResponseBody();
        if (out != null) {
            out.close();
        }
    }

    /** Complains about an unreachable peer at most once per interval, so a dead one stays quiet. */
    private void warn(URI where, String reason) {
        long now = System.currentTimeMillis();
        // The entry is overwritten on every call. A warning is logged only when there is no
        // earlier entry or the earlier one is at least five minutes old.
        Long previous = lastWarn.put(where.toString(), now);
        if (previous == null || now - previous >= WARN_INTERVAL_MS) {
            TgRelay.log(messages.get("spoke-unreachable", where.toString(), reason));
        }
    }

    /**
     * Every outgoing POST gets a 5 s request timeout, a JSON content type and the token header.
     */
    private HttpRequest request(URI target, String body) {
        return HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json; charset=utf-8")
                .header(TOKEN_HEADER, token)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
    }

    private static URI toUri(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (!trimmed.contains("://")) {
            trimmed = "http://" + trimmed;
        }
        try {
            URI uri = URI.create(trimmed);
            return uri.getHost() == null ? null : uri;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static InetSocketAddress toAddress(String bind) {
        if (bind == null || bind.trim().isEmpty()) {
            return null;
        }
        String value = bind.trim();
        int colon = value.lastIndexOf(':');
        String host = colon > 0 ? value.substring(0, colon).trim() : "";
        String portText = colon >= 0 ? value.substring(colon + 1).trim() : value;

        int port;
        try {
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            return null;
        }
        if (port < 1 || port > 65535) {
            return null;
        }
        return host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
    }

    /** Callbacks invoked from the bridge's worker threads. */
    interface Events {
        /**
         * Called on the hub for each line a spoke posts; onInbound is called on a spoke for each
         * line the hub pushes.
         */
        void onSpokeEvent(String text, boolean muted);
        void onInbound(String text);
        /** Hub only. */
        void onLinkCode(String code, String playerId, String playerName);
    }
}
