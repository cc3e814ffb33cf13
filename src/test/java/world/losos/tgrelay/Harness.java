/*
 * Test harness: the Telegram stand-in and stand-in servers, each with target/TgRelay.jar in its
 * plugins/, all in this JVM. The plugin reaches the Telegram stand-in through the JVM's HTTPS
 * proxy settings, as a person's server does.
 */
package world.losos.tgrelay;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;
import standin.TelegramStandIn;

final class Harness implements AutoCloseable {
    static final String TOKEN = "42:TEST";
    private static final int PORT = freePort();
    /** What every test server starts with: chats -100 (broadcast) and -300 (moderation). */
    private static final Object[] BASE = {"bot.token", TOKEN, "bot.chats", List.of("-100"), "server.name", "S1",
            "moderation.chat", "-300", "linking.required", false, "polling.timeout-seconds", 5,
            "queue.messages-per-second", 20};

    static {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(PORT));
        System.setProperty("javax.net.ssl.trustStore", Path.of("stubs/src/main/resources/standin.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    final Lines telegram = new Lines("telegram");
    private TelegramStandIn standIn;
    private final Path dir;
    private final List<Game> games = new ArrayList<>();

    Harness() throws Exception {
        dir = Files.createTempDirectory("tgrelay");
        startTelegram();
    }

    /** A fresh Telegram stand-in on the proxy port, with the chats -100, -200 and -300. */
    void startTelegram() throws Exception {
        standIn = new TelegramStandIn(TOKEN, PORT, telegram.stream());
        tg("chat -100 Main", "chat -200 Second", "chat -300 Moderation");
    }

    void stopTelegram() throws IOException {
        standIn.close();
    }

    void tg(String... lines) {
        for (String line : lines) {
            standIn.console(line);
        }
    }

    /** A server folder with config.yml: the base settings, then these path/value pairs. */
    Game prepare(Object... settings) throws IOException {
        Game game = bare();
        Files.createDirectories(game.data(""));
        Map<String, Object> config = new Yaml().load(Files.readString(Path.of("src/main/resources/config.yml")));
        for (Object[] pairs : new Object[][] {BASE, settings}) {
            for (int i = 0; i < pairs.length; i += 2) {
                set(config, (String) pairs[i], pairs[i + 1]);
            }
        }
        Files.writeString(game.data("config.yml"), new Yaml().dump(config));
        return game;
    }

    Game game(Object... settings) throws Exception {
        return prepare(settings).start();
    }

    /** A server folder with nothing in it yet. */
    Game bare() {
        Game game = new Game(dir.resolve("server" + games.size()));
        games.add(game);
        return game;
    }

    @Override
    public void close() throws Exception {
        for (Game game : games) {
            game.stop();
        }
        standIn.close();
    }

    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> config, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> at = config;
        for (int i = 0; i < parts.length - 1; i++) {
            at = (Map<String, Object>) at.computeIfAbsent(parts[i], key -> new LinkedHashMap<>());
        }
        at.put(parts[parts.length - 1], value);
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One stand-in server folder and the server running in it. */
    static final class Game {
        final Path folder;
        final Lines out = new Lines("server");
        private StandInServer server;

        Game(Path folder) {
            this.folder = folder;
        }

        Path data(String file) {
            return folder.resolve("plugins/TgRelay").resolve(file);
        }

        Game start() throws Exception {
            Files.createDirectories(folder.resolve("plugins"));
            Files.copy(Path.of("target/TgRelay.jar"), folder.resolve("plugins/TgRelay.jar"), REPLACE_EXISTING);
            server = new StandInServer(folder, out.stream());
            server.start();
            return this;
        }

        void console(String... lines) {
            for (String line : lines) {
                server.console(line);
            }
        }

        void stop() throws InterruptedException {
            if (server != null) {
                server.stop();
            }
        }

        /** Stops the server and starts it again in the same folder, with a fresh output. */
        Game restart() throws Exception {
            stop();
            out.lines.clear();
            return start();
        }

        String file(String name) throws IOException {
            return Files.isRegularFile(data(name)) ? Files.readString(data(name)) : "";
        }
    }

    /** Everything a program printed, line by line, for waiting on. */
    static final class Lines extends OutputStream {
        final List<String> lines = new CopyOnWriteArrayList<>();
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        private final String name;

        Lines(String name) {
            this.name = name;
        }

        PrintStream stream() {
            return new PrintStream(this, true, StandardCharsets.UTF_8);
        }

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                current.write(b);
                return;
            }
            String line = current.toString(StandardCharsets.UTF_8);
            current.reset();
            lines.add(line);
            System.out.println(name + "| " + line);
        }

        /** The first line holding the text; fails after 15 seconds without one. */
        String await(String text) throws InterruptedException {
            return await(text, 1);
        }

        /** The first line holding the text, once it has been printed that many times. */
        String await(String text, int times) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                if (count(text) >= times) {
                    return lines.stream().filter(line -> line.contains(text)).findFirst().orElseThrow();
                }
            }
            throw new AssertionError(name + " printed fewer than " + times + " times: " + text);
        }

        long count(String text) {
            return lines.stream().filter(line -> line.contains(text)).count();
        }
    }
}
