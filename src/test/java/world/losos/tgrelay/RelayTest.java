/*
 * One test a job of ../shared/JOBS.md, through the stand-in server with target/TgRelay.jar loaded
 * and the Telegram stand-in, plus the rules those jobs rest on.
 */
package world.losos.tgrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static world.losos.tgrelay.Harness.offlineId;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import world.losos.tgrelay.Harness.Game;

final class RelayTest {
    private Harness h;

    @BeforeEach
    void up() throws Exception {
        h = new Harness();
    }

    @AfterEach
    void down() throws Exception {
        h.close();
    }

    @Test
    void startsAndNotifiesAdmins() throws Exception {
        h.game().out.await("[TgRelay] Started: 1 broadcast chats, long poll 5 s");
        h.telegram.await("sent to -300: [TgRelay] Server started");
    }

    @Test
    void refusesBadSettings() throws Exception {
        Game fresh = h.bare().start();
        refused(fresh, "SEVERE: bot.token is not set");
        assertTrue(fresh.file("config.yml").contains("token: PUT_"));
        refused(h.game("bot.token", "PUT_ME"), "SEVERE: bot.token is not set");
        refused(h.game("bot.chats", List.of()), "SEVERE: bot.chats in config.yml has no chat");
        refused(h.game("relay.mode", "spoke"), "SEVERE: relay.hub is not set");
        refused(h.game("relay.mode", "hub"), "SEVERE: relay.token is not set");
        refused(h.game("relay.mode", "spoke", "relay.hub", "127.0.0.1:9"), "SEVERE: relay.token is not set");
    }

    private static void refused(Game game, String message) throws InterruptedException {
        game.out.await(message);
        game.out.await("Disabling TgRelay");
        assertEquals(0, game.out.count("Started"));
    }

    @Test
    void gameChatReachesEveryBroadcastChatAtTheCappedRate() throws Exception {
        Game game = h.game("bot.chats", List.of("-100", "-200"), "server.emoji", "🟢", "queue.messages-per-second", 2,
                "format.from-minecraft", "%server_emoji% %server% %avatar%%tag%<%player%> %message%");
        game.console("join Steve", "chat Steve hello %player%", "chat Steve bye");
        h.telegram.await("sent to -200: 🟢 S1 <Steve> hello %player%");
        long first = System.nanoTime();
        h.telegram.await("sent to -100: 🟢 S1 <Steve> bye");
        assertTrue(System.nanoTime() - first >= 400_000_000L, "at 2 a second each send waits half a second");
    }

    @Test
    void gameEventsFollowTheirFlagsAndFormats() throws Exception {
        Game game = h.game("events.quit", false, "events.death-format", "☠ %message%");
        game.console("join Steve", "death Steve Steve fell from a high place", "death Steve",
                "advancement Steve recipes/misc/bread", "advancement Steve story/mine_stone", "quit Steve", "say done");
        h.telegram.await("sent to -100: Steve joined the game");
        h.telegram.await("sent to -100: ☠ Steve fell from a high place");
        h.telegram.await("sent to -100: ☠ Steve died");
        h.telegram.await("sent to -100: Steve has made the advancement story/mine_stone");
        h.telegram.await("sent to -100: [S1] done");
        assertEquals(0, h.telegram.count("bread") + h.telegram.count("left the game"));
    }

    @Test
    void serverLinesAreStrippedAndRelayedOnceWithinThreeSeconds() throws Exception {
        Game game = h.game();
        game.console("broadcast §aHello §lworld", "say Hello world", "rcon say from rcon");
        h.telegram.await("sent to -100: [S1] from rcon");
        assertEquals(1, h.telegram.count("[S1] Hello world"));
        Thread.sleep(3_000);
        game.console("rcon say from rcon", "say end");
        h.telegram.await("sent to -100: [S1] end");
        assertEquals(2, h.telegram.count("[S1] from rcon"));
    }

    @Test
    void linkedTelegramLinesReachPlayersAndOtherChatsAndTheOffsetStays() throws Exception {
        Game game = h.prepare("bot.chats", List.of("-100", "-200"), "linking.required", true);
        Files.writeString(game.data("linked.txt"), "7 " + offlineId("Steve") + "\n");
        game.start().console("join Steve");
        h.tg("say -100 7 Ann hi all");
        game.out.await("[-> Steve] [TG] Steve: hi all");
        h.telegram.await("sent to -200: [TG] Steve: hi all");
        assertEquals(0, h.telegram.count("sent to -100: [TG]"));
        game.restart().console("tgrelay status");
        game.out.await("offset 1,");
    }

    @Test
    void emptyServerHoldsOrSkipsTelegramLines() throws Exception {
        Game wait = h.game("delivery.when-empty", "wait", "delivery.hold-max-messages", 2);
        h.tg("say -100 7 Ann one", "say -100 7 Ann two", "say -100 7 Ann three");
        wait.out.await("Nobody online, held: [TG] Ann: three");
        wait.console("join Steve");
        wait.out.await("Showed 2 held lines");
        wait.out.await("[-> Steve] [TG] Ann: two");
        assertEquals(0, wait.out.count("[-> Steve] [TG] Ann: one"));
        wait.stop();
        Game skip = h.game("delivery.when-empty", "skip");
        h.tg("say -100 7 Ann four");
        skip.out.await("Nobody online, dropped: [TG] Ann: four");
    }

    @Test
    void linkingByCodeOnceAndUnlinking() throws Exception {
        Game game = h.game("linking.required", true);
        game.console("join Steve", "as Steve tgrelay link");
        String code = game.out.await("[-> Steve] Send this code").replaceAll(".*bot: (\\w+) .*", "$1");
        h.tg("say -100 7 Ann hello", "say -100 7 Ann again");
        h.telegram.await("sent to -100: Link your game account first");
        h.tg("say 7 7 Ann /start " + code);
        game.out.await("[-> Steve] Your Telegram account is linked");
        h.telegram.await("sent to 7: Welcome, Steve! Your account is linked.");
        assertTrue(game.file("linked.txt").contains("7 " + offlineId("Steve")));
        assertTrue(game.file("subscribed.txt").endsWith("\n7\n"));
        assertEquals(1, h.telegram.count("sent to -100: Link your game account first"));
        h.tg("say 8 8 Bob " + code);
        h.telegram.await("sent to 8: Link your game account first");
        assertFalse(game.file("linked.txt").contains("8 "));
        game.console("as Steve tgrelay unlink");
        game.out.await("[-> Steve] Your Telegram link is removed");
        assertEquals("", game.file("linked.txt"));
    }

    @Test
    void mutedPlayersGoToTheModerationChat() throws Exception {
        Game game = h.game("format.from-minecraft", "%tag%%player%: %message%");
        game.console("join Steve", "as Steve tgrelay off", "chat Steve secret", "quit Steve", "tgrelay off");
        game.out.await("[-> Steve] Your lines are no longer relayed to Telegram");
        game.out.await("[-> CONSOLE] Only players can do that");
        h.telegram.await("sent to -300: [mute]  Steve: secret");
        h.telegram.await("sent to -300: [mute]  Steve left the game");
        assertEquals(offlineId("Steve") + "\n", game.file("muted.txt"));
        game.console("join Steve", "as Steve tgrelay on", "chat Steve open");
        h.telegram.await("sent to -100: Steve: open");
    }

    @Test
    void mutedLinesFallBackToLinkedOperatorsThenTheConsole() throws Exception {
        h.tg("chat 7 Steve");
        Game game = h.prepare("moderation.chat", "", "mute.scope", "chat");
        Files.writeString(game.data("linked.txt"), "7 " + offlineId("Steve") + "\n");
        game.start().console("op Steve", "join Steve", "as Steve tgrelay off", "chat Steve secret", "quit Steve");
        h.telegram.await("sent to 7: [mute]  Steve: secret");
        h.telegram.await("sent to -100: Steve left the game");
        game.console("deop Steve", "join Steve", "chat Steve alone");
        game.out.await("Muted line (no moderation chat or linked operator): [mute]  Steve: alone");
        Game off = h.game("mute.enabled", false);
        off.console("join Bob", "as Bob tgrelay off");
        off.out.await("[-> Bob] Muting is turned off on this server");
    }

    @Test
    void adminCommandsAndTabCompletion() throws Exception {
        Game game = h.game("bot.chats", List.of("-100", "-200"));
        Thread.sleep(1_000);
        game.console("join Steve", "as Steve tgrelay status", "as Steve tgrelay chats", "as Steve tgrelay",
                "tab Steve tgrelay", "op Steve", "tab Steve tgrelay re", "as Steve tgrelay status",
                "as Steve tgrelay chats", "as Steve tgrelay testmute", "as Steve tgrelay reason new world");
        game.out.await("[-> Steve] Your relay: on");
        game.out.await("[-> Steve] You do not have permission for that");
        game.out.await("[-> Steve] Usage: /tgrelay");
        game.out.await("Completions for Steve: off on link unlink status");
        game.out.await("Completions for Steve: reload reason");
        game.out.await("[-> Steve] Chats 2, queued ");
        game.out.await("[-> Steve] Mode standalone, server S1, bridge -");
        game.out.await("[-> Steve] Moderation: chat -300");
        game.out.await("[-> Steve] Broadcast chats: 2 live of 2 configured, 0 dead");
        game.out.await("[-> Steve]   live: «Second» (-200)");
        game.out.await("[-> Steve] Test line sent to 1 recipients");
        h.telegram.await("sent to -300: [mute]  Moderation test line");
        game.out.await("[-> Steve] Stop reason set: new world");
        Files.writeString(game.data("config.yml"), game.file("config.yml").replace(Harness.TOKEN, "43:OTHER"));
        game.console("as Steve tgrelay reload");
        game.out.await("WARNING: Bridge settings changed: restart the server to apply them");
        game.out.await("[-> Steve] TgRelay settings reloaded");
    }

    @Test
    void stopAndStartNoticesNameWhoAndWhy() throws Exception {
        Game game = h.game();
        h.telegram.await("sent to -300: [TgRelay] Server started");
        game.console("stop");
        h.telegram.await("sent to -300: [TgRelay] Server is stopping: by the server console, reason: not given");
        assertTrue(game.file("last-stop.txt").contains("who=the server console\nreason=not given"));
        game.restart();
        assertTrue(h.telegram.await("sent to -300: [TgRelay] Server started. Last stop: ")
                .endsWith(" by the server console, reason: not given"));
        game.console("rcon tgrelay reason update", "rcon stop");
        h.telegram.await("sent to -300: [TgRelay] Server is stopping: by RCON, reason: update");
    }

    @Test
    void telegramOutageIsLoggedOnceAndRecoveryReachesAdmins() throws Exception {
        Game game = h.game("notices.poll-failures", 1);
        h.telegram.await("sent to -300: [TgRelay] Server started");
        h.stopTelegram();
        game.out.await("Telegram does not answer");
        h.startTelegram();
        game.out.await("[TgRelay] Telegram answers again");
        h.telegram.await("sent to -300: [TgRelay] Telegram answers again");
        assertEquals(1, game.out.count("Telegram does not answer"));
    }

    @Test
    void goneChatsAreDisabledButOtherRefusalsAreNot() throws Exception {
        h.tg("block -200");
        Game game = h.game("bot.chats", List.of("-100", "-200", "-404"), "moderation.chat", "-999");
        game.console("join Steve", "chat Steve marker");
        h.telegram.await("sent to -100: Steve: marker");
        game.out.await("Admin chat -999 cannot be reached");
        assertTrue(game.file("disabled-chats.txt").endsWith("-200\n-404\n"));
        game.restart().console("tgrelay chats");
        game.out.await("Skipped 2 chats listed in disabled-chats.txt");
        game.out.await("[-> CONSOLE]   dead: -404");
        Game wrong = h.game("bot.token", "99:WRONG");
        wrong.console("join Steve");
        wrong.out.await("Telegram refused the message: Unauthorized", 2);
        assertEquals("", wrong.file("disabled-chats.txt"));
    }

    @Test
    void badgesBecomeCustomEmojiAtUtf16Offsets() throws Exception {
        Game game = h.game("format.from-minecraft", "%player%{vip}: %message% {x}", "telegram.badges", Map.of(
                "vip", Map.of("fallback", "🔥", "tiles", List.of("11", "22")),
                "x", Map.of("fallback", "", "tiles", List.of("33"))));
        game.console("join Steve", "chat Steve hi");
        h.telegram.await("sent to -100: Steve  🔥🔥  : hi {x} entities=["
                + "{\"type\":\"custom_emoji\",\"offset\":7,\"length\":2,\"custom_emoji_id\":\"11\"},"
                + "{\"type\":\"custom_emoji\",\"offset\":9,\"length\":2,\"custom_emoji_id\":\"22\"}]");
    }

    @Test
    void avatarsAreCutFromSkinsAndSentAsCustomEmoji() throws Exception {
        h.tg("pack heads 42", "player Steve");
        Object[] avatars = {"telegram.avatars.enabled", true, "telegram.avatars.pack", "heads",
                "telegram.avatars.owner-id", 42, "format.from-minecraft", "%avatar%%player%: %message%"};
        Game game = h.game(avatars);
        game.console("join Steve", "join Alex");
        game.out.await("Added the head of Steve");
        game.out.await("Added the head of Alex");
        h.telegram.await("textures.minecraft.net");
        h.telegram.await("mc-heads.net /avatar/Alex/100 -> 200");
        String id = game.file("avatars.txt").replaceAll("(?s).*\nSteve (\\d+).*", "$1");
        game.console("chat Steve hi");
        h.telegram.await("sent to -100: 🧑  Steve: hi entities=[{\"type\":\"custom_emoji\",\"offset\":0,\"length\":2,"
                + "\"custom_emoji_id\":\"" + id + "\"}]");
        h.tg("pack others 43");
        Game refused = h.game(avatars[0], true, avatars[2], "others", avatars[4], 42);
        refused.console("join Bob");
        refused.out.await("Telegram refused the head of Bob");
        assertEquals("", refused.file("avatars.txt"));
    }

    @Test
    void hubAndSpokeRelayThroughTheHub() throws Exception {
        int hubPort = Harness.freePort();
        int spokePort = Harness.freePort();
        Game hub = h.game("relay.mode", "hub", "relay.token", "secret", "relay.bind", "127.0.0.1:" + hubPort,
                "relay.spokes", List.of("127.0.0.1:" + spokePort));
        Game spoke = h.game("relay.mode", "spoke", "relay.token", "secret", "relay.bind", "127.0.0.1:" + spokePort,
                "relay.hub", "127.0.0.1:" + hubPort, "server.name", "S2", "bot.token", "");
        spoke.out.await("Started as spoke S2, hub 127.0.0.1:" + hubPort);
        spoke.console("join Alex", "chat Alex hi from spoke", "as Alex tgrelay off", "chat Alex psst", "as Alex tgrelay link");
        h.telegram.await("sent to -100: Alex: hi from spoke");
        h.telegram.await("sent to -300: [mute]  Alex: psst");
        String code = spoke.out.await("[-> Alex] Send this code").replaceAll(".*bot: (\\w+) .*", "$1");
        hub.out.await("Link code from a spoke for Alex: " + code);
        h.tg("say -100 7 Ann hello spoke", "say 7 7 Ann " + code);
        spoke.out.await("[-> Alex] [TG] Ann: hello spoke");
        hub.out.await("Linked " + offlineId("Alex") + " to Telegram user 7");
        HttpClient http = HttpClient.newHttpClient();
        URI hubUri = URI.create("http://127.0.0.1:" + hubPort + "/");
        assertEquals(401, http.send(HttpRequest.newBuilder(hubUri).POST(HttpRequest.BodyPublishers.ofString(
                "{\"text\":\"forged\"}")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpResponse<String> status = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + spokePort + "/status"))
                .header("X-TgRelay-Token", "secret").POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("{\"players\":1,\"name\":\"S2\"}", status.body());
    }

    @Test
    void languageFileWithEnglishForMissingKeys() throws Exception {
        Game game = h.prepare("language", "pl");
        Files.createDirectories(game.data("lang"));
        Files.writeString(game.data("lang/pl.yml"), "started: 'Uruchomiono: %d czaty, %d s'\n");
        game.start().console("tgrelay");
        game.out.await("[TgRelay] Uruchomiono: 1 czaty, 5 s");
        game.out.await("[-> CONSOLE] Usage: /tgrelay");
        Game unknown = h.game("language", "xx");
        unknown.out.await("WARNING: No language file for 'xx', using English");
        unknown.out.await("[TgRelay] Started: 1 broadcast chats");
    }

    @Test
    void legacyLinksOfOperatorsAreImported() throws Exception {
        Game game = h.prepare();
        Files.createDirectories(game.folder.resolve("plugins/TelegramChat"));
        Files.writeString(game.folder.resolve("plugins/TelegramChat/data.json"), "{\"linkedChats\":{\"7\":\""
                + offlineId("Steve") + "\",\"8\":\"" + offlineId("Bob") + "\"}}");
        Files.writeString(game.folder.resolve("ops.txt"), "Steve\n");
        game.start().out.await("Imported 1 operator links from TelegramChat");
        assertEquals("7 " + offlineId("Steve") + "\n", game.file("linked.txt"));
    }
}
