/*
 * Stand-in for the Telegram Bot API and the skin services (not the real ones). It listens on a
 * local port as an HTTPS proxy: each CONNECT is tunnelled to its own HTTPS server, whose
 * certificate (standin.p12) names api.telegram.org, api.mojang.com, sessionserver.mojang.com,
 * textures.minecraft.net and mc-heads.net, so the plugin keeps its own URLs. Its console declares
 * chats, writes messages as Telegram users, blocks chats, makes sticker sets and known players.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Console commands fill shared concurrent maps of chats, blocked chats, sticker packs and players,
 * and say queues an update under the object's monitor and wakes any getUpdates call waiting there.
 * Each tunnelled request reaches handle, which picks the service by its Host header. Bot methods
 * answer in the Bot API's ok/result or ok/error_code/description shape, with the error code sent
 * as the HTTP status. The skin hosts look players up in the same map.
 */
public final class TelegramStandIn {

    private record Pack(long owner, List<Map<String, Object>> stickers) {
    }

    private static final char[] PASSWORD = "standin".toCharArray();
    private static final Gson GSON = new Gson();

    private final String token;
    private final PrintStream out;
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TelegramStandIn");
        thread.setDaemon(true);
        return thread;
    });
    private final ServerSocket proxy;
    private final HttpsServer https;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /** Chats the bot may write to, by id: declared groups and private chats seen. */
    private final Map<String, Map<String, Object>> chats = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    /** Updates not yet confirmed by a getUpdates offset; guarded by this. */
    private final List<Map<String, Object>> updates = new ArrayList<>();
    private final AtomicLong nextUpdate = new AtomicLong(1);
    private final AtomicLong nextMessage = new AtomicLong(1);
    private final AtomicLong nextSticker = new AtomicLong(5_000_000_000_000_000_001L);
    private final Map<String, Pack> packs = new ConcurrentHashMap<>();
    /** Known player names and their profile ids, for the skin services. */
    private final Map<String, UUID> players = new ConcurrentHashMap<>();

    public TelegramStandIn(String token, int port, PrintStream out) throws Exception {
        this.token = token;
        this.out = out;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TelegramStandIn.class.getResourceAsStream("/standin.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(threads);
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket();
        proxy.setReuseAddress(true);
        proxy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        threads.execute(this::accept);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TelegramStandIn TOKEN [PORT]");
            System.exit(2);
        }
        TelegramStandIn standIn = new TelegramStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8443,
                System.out);
        System.out.println("Telegram stand-in: proxy on 127.0.0.1:" + standIn.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            standIn.console(line);
        }
        // Without more input it goes on serving until it is killed.
        Thread.currentThread().join();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** Stops answering: the proxy, the HTTPS server and every open tunnel close. */
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
        for (Socket socket : sockets) {
            socket.close();
        }
        threads.shutdownNow();
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "chat" -> chats.put(words[1], chat(words[1], "group", "title", rest(words, 2)));
                case "say" -> say(words[1], words[2], words[3], rest(words, 4));
                case "block" -> blocked.add(words[1]);
                case "pack" -> packs.put(words[1], new Pack(Long.parseLong(words[2]), new CopyOnWriteArrayList<>()));
                case "player" -> players.put(words[1], UUID.randomUUID());
                default -> {
                    out.println("commands: chat ID TITLE, say CHAT USER NAME TEXT, block CHAT, pack NAME OWNER, player NICK");
                    return;
                }
            }
            out.println("ok: " + line.trim());
        } catch (RuntimeException e) {
            out.println("Cannot do '" + line.trim() + "': " + e);
        }
    }

    private void say(String chatId, String user, String name, String text) {
        boolean privateChat = chatId.equals(user);
        Map<String, Object> chat = chats.computeIfAbsent(chatId, id -> privateChat
                ? chat(id, "private", "first_name", name) : chat(id, "group", "title", "Chat " + id));
        Map<String, Object> from = new LinkedHashMap<>();
        from.put("id", Long.parseLong(user));
        from.put("is_bot", false);
        from.put("first_name", name);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("message_id", nextMessage.getAndIncrement());
        message.put("date", System.currentTimeMillis() / 1000);
        message.put("from", from);
        message.put("chat", chat);
        message.put("text", text);
        synchronized (this) {
            updates.add(Map.of("update_id", nextUpdate.getAndIncrement(), "message", message));
            notifyAll();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = proxy.accept();
                sockets.add(client);
                threads.execute(() -> tunnel(client));
            }
        } catch (IOException closed) {
            // The stand-in was closed.
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) throw new IOException("closed before the request ended");
                head.append((char) b);
            }
            OutputStream reply = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                reply.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            sockets.add(server);
            reply.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            threads.execute(() -> pipe(server, client));
            pipe(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    private void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // Either side went away.
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String[] path = exchange.getRequestURI().getPath().split("/");
            switch (host) {
                case "api.telegram.org" -> bot(exchange, path);
                case "api.mojang.com" -> {
                    UUID id = path.length == 5 ? player(path[4]) : null;
                    json(exchange, id == null ? 404 : 200, id == null ? Map.of("error", "Not Found")
                            : Map.of("id", hex(id), "name", name(id)));
                }
                case "sessionserver.mojang.com" -> {
                    UUID id = byHex(path[path.length - 1]);
                    if (id == null) {
                        json(exchange, 404, Map.of("error", "Not Found"));
                        return;
                    }
                    // The textures value holds only the skin URL, built from the profile id.
                    // Mojang's value also carries timestamp, profileId and profileName, and its
                    // skin URL names a texture hash.
                    String textures = GSON.toJson(Map.of("textures", Map.of("SKIN",
                            Map.of("url", "https://textures.minecraft.net/texture/" + hex(id)))));
                    json(exchange, 200, Map.of("id", hex(id), "name", name(id), "properties", List.of(Map.of(
                            "name", "textures",
                            "value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8))))));
                }
                case "textures.minecraft.net" -> {
                    UUID id = byHex(path[path.length - 1]);
                    if (id == null) {
                        send(exchange, 404, "text/plain", new byte[0]);
                        return;
                    }
                    send(exchange, 200, "image/png", skin(name(id)));
                }
                case "mc-heads.net" -> send(exchange, 200, "image/png",
                        head(path[2], Math.max(8, Math.min(512, Integer.parseInt(path[3])))));
                default -> send(exchange, 404, "text/plain", new byte[0]);
            }
            out.println(host + " " + (host.equals("api.telegram.org") ? path[path.length - 1] : String.join("/", path))
                    + " -> " + exchange.getResponseCode());
        } catch (RuntimeException e) {
            out.println("Bad request " + exchange.getRequestURI().getPath() + ": " + e);
        }
    }

    private void bot(HttpExchange exchange, String[] path) throws IOException {
        if (path.length != 3 || !path[1].equals("bot" + token)) {
            json(exchange, 401, error(401, "Unauthorized"));
            return;
        }
        // Parameters are read only from the URL query here. The Bot API also takes them from
        // form-encoded, JSON or multipart bodies, which this stub ignores for every method but
        // addStickerToSet.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, Object> answer;
        try {
            answer = switch (path[2]) {
                case "getUpdates" -> getUpdates(Long.parseLong(query.getOrDefault("offset", "0")),
                        Integer.parseInt(query.getOrDefault("limit", "100")),
                        Long.parseLong(query.getOrDefault("timeout", "0")));
                case "sendMessage" -> sendMessage(query.get("chat_id"), query.get("text"), query.get("entities"));
                case "getChat" -> chats.containsKey(query.get("chat_id")) ? ok(chats.get(query.get("chat_id")))
                        : error(400, "Bad Request: chat not found");
                case "addStickerToSet" -> addSticker(exchange);
                // The returned set has no title field, unlike a Bot API StickerSet.
                case "getStickerSet" -> packs.containsKey(query.get("name")) ? ok(Map.of("name", query.get("name"),
                        "sticker_type", "custom_emoji", "stickers", packs.get(query.get("name")).stickers()))
                        : error(400, "Bad Request: STICKERSET_INVALID");
                default -> error(404, "Not Found");
            };
        } catch (RuntimeException e) {
            answer = error(400, "Bad Request: " + e.getMessage());
        }
        json(exchange, answer.containsKey("error_code") ? ((Number) answer.get("error_code")).intValue() : 200, answer);
    }

    private Map<String, Object> getUpdates(long offset, int limit, long timeout) {
        long deadline = System.currentTimeMillis() + timeout * 1000;
        synchronized (this) {
            // A negative offset confirms nothing here, whereas the Bot API uses it to count
            // updates from the end of the queue. The limit is not held to the API's range of 1 to
            // 100.
            updates.removeIf(update -> (long) update.get("update_id") < offset);
            try {
                for (long left = timeout * 1000; updates.isEmpty() && left > 0; left = deadline - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ok(new ArrayList<>(updates.subList(0, Math.min(limit, updates.size()))));
        }
    }

    private Map<String, Object> sendMessage(String chatId, String text, String entities) {
        if (blocked.contains(chatId)) return error(403, "Forbidden: bot was blocked by the user");
        if (!chats.containsKey(chatId)) return error(400, "Bad Request: chat not found");
        // Only empty text is refused. The Bot API also rejects text longer than 4096 characters,
        // and parse_mode is never read here.
        if (text == null || text.isEmpty()) return error(400, "Bad Request: message text is empty");
        out.println("sent to " + chatId + ": " + text.replace("\n", "\\n")
                + (entities == null ? "" : " entities=" + entities));
        // The Bot API returns a full Message with date and sender, but this stub returns only
        // message_id, chat and text.
        return ok(Map.of("message_id", nextMessage.getAndIncrement(), "chat", chats.get(chatId), "text", text));
    }

    private Map<String, Object> addSticker(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = multipart(exchange);
        Pack pack = packs.get(new String(parts.get("name"), StandardCharsets.UTF_8));
        if (pack == null) return error(400, "Bad Request: STICKERSET_INVALID");
        if (pack.owner() != Long.parseLong(new String(parts.get("user_id"), StandardCharsets.UTF_8))) {
            return error(400, "Bad Request: the sticker set belongs to another user");
        }
        JsonObject sticker = GSON.fromJson(new String(parts.get("sticker"), StandardCharsets.UTF_8), JsonObject.class);
        byte[] file = parts.get(sticker.get("sticker").getAsString().replace("attach://", ""));
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (file == null || file.length < 8 || !Arrays.equals(Arrays.copyOf(file, 8), magic)) {
            return error(400, "Bad Request: the sticker file must be a PNG");
        }
        String id = String.valueOf(nextSticker.getAndIncrement());
        List<?> keywords = GSON.fromJson(sticker.get("keywords"), List.class);
        pack.stickers().add(Map.of("file_id", "sticker-" + id, "custom_emoji_id", id,
                "emoji", GSON.fromJson(sticker.get("emoji_list"), List.class).get(0), "keywords", keywords));
        out.println("sticker " + id + " added for " + keywords);
        return ok(true);
    }

    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** A 64x64 skin: the face at 8,8 in the player's own colour, a hat brim on the layer at 40,8. */
    private static byte[] skin(String nick) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(nick));
        g.fillRect(8, 8, 8, 8);
        g.setColor(colour(nick).darker());
        g.fillRect(40, 8, 8, 2);
        g.dispose();
        return png(image);
    }

    private static byte[] head(String nick, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(nick));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return png(image);
    }

    private static Color colour(String nick) {
        return new Color(nick.toLowerCase().hashCode() & 0xFFFFFF);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private UUID player(String nick) {
        return players.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(nick))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private UUID byHex(String hex) {
        return players.values().stream().filter(id -> hex(id).equals(hex)).findFirst().orElse(null);
    }

    private String name(UUID id) {
        return players.entrySet().stream().filter(e -> e.getValue().equals(id))
                .map(Map.Entry::getKey).findFirst().orElse("");
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "");
    }

    private static Map<String, Object> chat(String id, String type, String key, String value) {
        Map<String, Object> chat = new LinkedHashMap<>();
        chat.put("id", Long.parseLong(id));
        chat.put("type", type);
        chat.put(key, value);
        return chat;
    }

    private static Map<String, Object> ok(Object result) {
        return Map.of("ok", true, "result", result);
    }

    private static Map<String, Object> error(int code, String description) {
        return Map.of("ok", false, "error_code", code, "description", description);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, Math.min(from, words.length), words.length));
    }
}
