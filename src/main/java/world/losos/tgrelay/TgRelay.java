/*
 * Bridges chat between a Minecraft server and Telegram chats: one thread long-polls the Bot API
 * for incoming updates, and another drains a bounded outbox at a capped rate. onEnable reads
 * settings through loadSettings, builds the API client, and restores the poll offset, mutes, links
 * and side files. It then starts the optional hub/spoke bridge, the poller (not on a spoke) and
 * the sender. Game chat and events enter through relayChat and relayEvent, then deliver routes
 * muted players to moderation and everything else into the outbox. Incoming updates pass link
 * checks in pollLoop, are mirrored to the other broadcast chats, and are shown to online players
 * or held or dropped when the server is empty. The tgrelay command covers mute, linking, status,
 * reload, chat listing and the stop reason.
 */
package world.losos.tgrelay;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TgRelay — двусторонний мост Minecraft <-> Telegram через прямой HTTP к Bot API
 * (long polling).
 */
public final class TgRelay extends JavaPlugin implements TabCompleter {

    /** Экземпляр плагина для логов из статических вспомогательных классов. */
    private static TgRelay instance;

    /** Лог уровня INFO. */
    static void log(String message) {
        // Reads the static field once, so the null check and the call see the same plugin. A
        // message logged before onEnable sets the field is discarded.
        TgRelay plugin = instance;
        if (plugin != null) {
            plugin.getLogger().info(message);
        }
    }

    /** Сообщение для Telegram: получатели (null — все чаты рассылки) и пометка мьюта. */
    private static final class Outgoing {
        /**
         * When targets is null, sendLoop sends to the live chats list as it is at send time, not a
         * copy taken when the item was queued. muted is read only on a spoke, where it travels to
         * the hub with the text.
         */
        final String text;
        final List<String> targets;
        final boolean muted;

        Outgoing(String text, List<String> targets, boolean muted) {
            this.text = text;
            this.targets = targets;
            this.muted = muted;
        }
    }

    /** Время прихода придержанных сообщений, парой к pendingLines. */
    private final Deque<long[]> pendingTimes = new ArrayDeque<>();
    /** Входящие, придержанные до появления игроков. */
    private final Deque<String> pendingLines = new ArrayDeque<>();

    /** Что делать со входящими сообщениями, когда на сервере никого нет. */
    static final String WHEN_SKIP = "skip";
    static final String WHEN_WAIT = "wait";
    /**
     * Set by loadSettings to WHEN_WAIT or WHEN_SKIP. showInGame reads it only for Telegram
     * messages that arrive while nobody is online.
     */
    private String whenEmpty = WHEN_SKIP;
    /**
     * Both hold limits are clamped to at least 1 in loadSettings. hold enforces them each time a
     * line is added.
     */
    private int holdMaxMinutes;
    private int holdMaxMessages;
    /**
     * Concurrent set because sendLoop adds dead chats from the sender thread while loadSettings
     * and addSubscriber read it from others. It is persisted to disabled-chats.txt and filters
     * chats on every load.
     */
    private final Set<String> disabledChats = ConcurrentHashMap.newKeySet();

    /**
     * Capacity 500. enqueueInternal uses offer, so when the queue is full the new message is
     * logged and dropped rather than blocking the caller.
     */
    private final BlockingQueue<Outgoing> outbox = new LinkedBlockingQueue<>(500);
    /**
     * Cleared first in onDisable. sendLoop and pollLoop check it on every pass and stop once it is
     * false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Highest Telegram update id already handled. pollOnce asks for offset + 1, so handled updates
     * are not returned again. It is saved to state.json whenever it moves.
     */
    private final AtomicLong offset = new AtomicLong(0);
    private TelegramApi api;
    private Messages messages;
    private String botToken = "";
    /** Мост между серверами (hub/spoke). */
    private Bridge bridge;
    /**
     * Chats whose messages are shown in game. It is read only in pollLoop, after the link checks,
     * so a chat absent here can still link but is never shown.
     */
    private List<String> listenChats;
    /**
     * The broadcast list. A copy-on-write list lets sendLoop and refreshChatNames iterate while
     * addSubscriber adds entries and sendLoop removes dead ones.
     */
    private final List<String> chats = new CopyOnWriteArrayList<>();
    /**
     * Raw count of bot.chats entries, including blank and disabled ones. It is shown in status and
     * the chat list as the configured total.
     */
    private int configuredChats;
    /** Чаты, привязанные кодом из игры: получают рассылку. */
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    /** id чата -> имя в Telegram, только для логов. */
    private final Map<String, String> chatNames = new ConcurrentHashMap<>();

    /**
     * When true, pollLoop ignores messages from Telegram users without a link and sends them a
     * throttled reminder instead.
     */
    private boolean linkingRequired = true;
    /**
     * Stays null on a spoke, because only the hub or a standalone server polls Telegram.
     */
    private Thread poller;
    private Thread sender;
    private Path stateFile;
    /**
     * Outgoing template with %player%, %message%, %avatar% and %tag%. The incoming template
     * formatToMc uses %sender% and %message%.
     */
    private String formatFromMc;
    private String formatToMc;
    /**
     * Clamped to 5..50 seconds in loadSettings and passed to each long poll.
     */
    private int pollTimeout;
    /**
     * Clamped to 1..20. After each delivered message the sender sleeps 1000 / messagesPerSecond
     * ms; for example, 3 gives 333 ms, about three sends per second across all chats.
     */
    private int messagesPerSecond;
    private String serverName = "";
    private String serverEmoji = "";

    /** Значки по тегу. */
    private final Map<String, TelegramApi.Badge> badges = new ConcurrentHashMap<>();

    /** Добавлять головы игроков в пак стикеров. */
    private boolean avatarsEnabled;
    /** ник -> id стикера. */
    private final Map<String, String> avatars = new ConcurrentHashMap<>();
    /** Ники, под которые уже идёт добавление стикера: без повтора. */
    private final Set<String> avatarsPending = ConcurrentHashMap.newKeySet();
    private String avatarPack = "";
    /**
     * With avatars enabled, ensureAvatar does nothing while the pack name is blank or this id is
     * 0.
     */
    private long avatarOwnerId;
    /** Запасной эмодзи для аватарки. */
    private String avatarFallback = "🧑";

    /** Причина остановки, заданная через /tgrelay reason. */
    private volatile String stopReason = "";
    /** Кто остановил сервер. */
    private volatile String stopInitiator = "";

    // ── Мост между серверами ─────────────────────────────────────────────
    /** standalone | hub | spoke. */
    private String relayMode = MODE_STANDALONE;
    /** Пароль линии: одинаков на хабе и на стоянках. */
    private String relayToken = "";
    /** На хабе: где слушать. */
    private String relayBind = "";
    /** На стоянке: адрес хаба. */
    private String relayHub = "";
    /** На хабе: адреса стоянок. */
    private List<String> relaySpokes = new ArrayList<>();
    /** Настройки моста на момент запуска: их смена требует перезапуска. */
    private String bridgeSignature = "";

    /**
     * UUIDs of players who turned relaying off. It is persisted to muted.txt and checked in
     * deliver only when muteEnabled is true.
     */
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by code. Entries come from /tgrelay link or from a spoke through the bridge, tryLink
     * consumes them, and newLinkCode purges expired ones.
     */
    private final Map<String, LinkCode> linkCodes = new ConcurrentHashMap<>();
    private final Links links = new Links();
    /**
     * Used only to draw link code characters.
     */
    private final SecureRandom random = new SecureRandom();
    private Path mutedFile;

    private boolean muteEnabled;
    /**
     * False when mute.scope is "chat". Then relayEvent passes events through even for muted
     * players, and only chat lines are held back.
     */
    private boolean muteEvents;
    private String mutePrefix;
    /**
     * Empty means moderation goes to the private chats of linked operators (see
     * moderationTargets).
     */
    private String moderationChat;

    private boolean noticesEnabled;
    private String noticesPrefix;
    /**
     * Number of consecutive failed polls that counts as an outage. It is clamped to at least 1.
     */
    private int pollFailureLimit;
    /**
     * Count of failed poll rounds in a row. A successful poll resets it to 0.
     */
    private final AtomicLong pollFailures = new AtomicLong(0);
    /** Telegram сейчас недоступен: второй раз за эту недоступность не пишем. */
    private volatile boolean telegramDown;
    /** С какого момента идут ошибки опроса подряд. */
    private volatile long firstFailureAt;
    /** Через сколько секунд подряд ошибок это уже обрыв, а не заминка. */
    private int outageSeconds = 120;

    @Override
    public void onEnable() {
        // Set before anything else so static log calls made during loading reach the plugin
        // logger.
        instance = this;
        saveDefaultConfig();
        // Created before loadSettings so its own error messages are localised. loadSettings
        // creates it again from the freshly reloaded config.
        messages = new Messages(this, getConfig().getString("language", "en"));

        // loadSettings has already disabled the plugin. Returning here leaves the threads, the
        // bridge and listener registration unstarted.
        if (!loadSettings()) {
            return;
        }

        // Built even on a spoke, where the token may be empty; a spoke never polls, and sendLoop
        // forwards to the hub instead of calling it.
        api = new TelegramApi(botToken, messages);
        api.badges(badges);
        api.avatars(avatars, avatarFallback);

        // stateFile must be set before loadOffset, which returns 0 while it is null.
        stateFile = getDataFolder().toPath().resolve("state.json");
        offset.set(loadOffset());
        mutedFile = getDataFolder().toPath().resolve("muted.txt");
        loadMuted();
        links.open(getDataFolder().toPath().resolve("linked.txt"));
        // Runs after links.open so it can see existing links; it imports only when there are none.
        importLegacyLinks();

        // Мост между серверами, если он включён.
        startBridge();

        // Must be true before the threads start, or both loops would exit on their first check.
        running.set(true);

        // Опрос Telegram только на хабе и в одиночном режиме: стоянка получает входящие через хаб.
        if (!isSpoke()) {
            poller = new Thread(this::pollLoop, "TgRelay-poller");
            poller.setDaemon(true);
            poller.start();
        }
        sender = new Thread(this::sendLoop, "TgRelay-sender");
        sender.setDaemon(true);
        sender.start();

        // getCommand returns null when plugin.yml does not declare the command. Tab completion is
        // then simply not registered.
        if (getCommand("tgrelay") != null) {
            getCommand("tgrelay").setTabCompleter(this);
        }

        getServer().getPluginManager().registerEvents(new McEvents(this), this);
        if (isSpoke()) {
            getLogger().info(messages.get("started-spoke", serverName, relayHub));
        } else if (isHub()) {
            getLogger().info(messages.get("started-hub", chats.size(), pollTimeout, relaySpokes.size()));
        } else {
            getLogger().info(messages.get("started", chats.size(), pollTimeout));
        }
        if (links.size() > 0) {
            getLogger().info(messages.get("links-loaded", links.size()));
        }
        // Уведомление о запуске, с данными прошлой остановки, если они записаны.
        Map<String, String> stop = readStop();
        // Read once: a crash or a stop with no notice writes none, so the next start is not told
        // of this stop again.
        stopFile().toFile().delete();
        if (stop.isEmpty()) {
            notifyAdmins(messages.get("server-started"));
        } else {
            notifyAdmins(messages.get("server-started-after",
                    stop.getOrDefault("time", "?"),
                    stop.getOrDefault("who", "?"),
                    stop.getOrDefault("reason", "?")));
        }

        // Fills in missing chat names on a background thread. It returns at once on a spoke.
        refreshChatNames(true);
    }

    /** Запомнить, кто ввёл команду stop, если это ещё не известно. */
    void noteStopCommand(String message, String who) {
        // Matches only the bare word "stop" or "stop" followed by a space, after trimming and
        // lowercasing: " STOP now" counts, "stopall" does not. The first recorded initiator wins,
        // including one set earlier by /tgrelay reason.
        if (message == null) return;
        String m = message.trim().toLowerCase(Locale.ROOT);
        if (!m.equals("stop") && !m.startsWith("stop ")) return;
        if (stopInitiator.isEmpty()) stopInitiator = who;
    }

    private Path stopFile() {
        return getDataFolder().toPath().resolve("last-stop.txt");
    }

    /** Понятное имя того, кто остановил сервер. */
    private String humanWho(String raw) {
        // Maps rcon, console and server to localised labels and returns any other name trimmed.
        // This applies only to the stop notice and last-stop.txt.
        if (raw == null) return messages.get("stop-unknown-who");
        String w = raw.trim();
        if (w.equalsIgnoreCase("rcon")) return messages.get("stop-who-rcon");
        if (w.equalsIgnoreCase("console") || w.equalsIgnoreCase("server")) return messages.get("stop-who-console");
        return w;
    }

    /**
     * Writes three key=value lines that readStop parses on the next start. The time uses the local
     * clock in day.month hour:minute form, for example 05.03 14:20.
     */
    private void saveStop() {
        try {
            Path f = stopFile();
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            String who = stopInitiator.isEmpty()
                    ? messages.get("stop-unknown-who") : humanWho(stopInitiator);
            String reason = stopReason.isEmpty()
                    ? messages.get("stop-unknown-why") : stopReason;
            List<String> out = new ArrayList<>();
            out.add("time=" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("dd.MM HH:mm")));
            out.add("who=" + who);
            out.add("reason=" + reason);
            Files.write(f, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("не смог записать last-stop.txt: " + e);
        }
    }

    /**
     * Splits each line at its first '=', so a reason containing '=' stays intact. Lines with no
     * '=' or a leading '=' are skipped.
     */
    private Map<String, String> readStop() {
        Map<String, String> map = new LinkedHashMap<>();
        try {
            Path f = stopFile();
            if (!Files.isRegularFile(f)) return map;
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            log("не смог прочитать last-stop.txt: " + e);
        }
        return map;
    }

    /**
     * Уведомление об остановке. Идёт в чат модерации или в личку привязанным операторам,
     * а не в основной чат.
     */
    private void sendStoppingNotice() {
        // Runs from onDisable after the sender thread is told to stop, so it calls api.send
        // directly instead of queueing. Failures are ignored.
        if (!noticesEnabled || api == null) return;
        List<String> targets = moderationTargets();
        if (targets.isEmpty()) return;
        // Сначала в файл, неважно, прошло в Telegram или нет.
        saveStop();
        String who = stopInitiator.isEmpty() ? messages.get("stop-unknown-who") : humanWho(stopInitiator);
        String reason = stopReason.isEmpty() ? messages.get("stop-unknown-why") : stopReason;
        String text = withServer(noticesPrefix + messages.get("server-stopping", who, reason));
        for (String chatId : targets) {
            try {
                api.send(chatId, text);
            } catch (Exception ignored) {
                // Уже гасимся, ругаться некуда.
            }
        }
    }

    /** Поднять мост, если режим не standalone. Ошибка запуска слушателя только логируется. */
    private void startBridge() {
        // Recorded at startup so loadSettings can warn when a reload changes bridge settings that
        // need a restart to apply.
        bridgeSignature = bridgeSignature();
        // In standalone mode bridge stays null. Every other use checks for that before touching
        // it.
        if (MODE_STANDALONE.equals(relayMode)) return;
        bridge = new Bridge(messages, isSpoke(), relayToken, relaySpokes, relayHub, new Bridge.Events() {
            @Override
            public void onSpokeEvent(String text, boolean muted) {
                acceptFromSpoke(text, muted);
            }

            // Runs on a spoke for lines from the hub. Passing a null chat means the line is
            // neither mirrored to Telegram nor held while the server is empty.
            @Override
            public void onInbound(String text) {
                // Входящее с хаба: показать в игре.
                showInGame(text, null);
            }

            @Override
            public void onLinkCode(String code, String playerId, String playerName) {
                // On the hub, a code typed on a spoke becomes pollable here. Its expiry is
                // recomputed from this server's clock with the same TTL, and a malformed UUID only
                // logs.
                try {
                    UUID id = UUID.fromString(playerId);
                    linkCodes.put(Links.normalise(code), new LinkCode(id, System.currentTimeMillis() + LINK_CODE_TTL_MS));
                    log(messages.get("link-code-from-spoke", playerName, code));
                } catch (IllegalArgumentException e) {
                    log("код привязки с плохим UUID: " + playerId);
                }
            }
        });
        bridge.self(new Bridge.Self() {
            @Override
            public String name() {
                return serverName;
            }

            @Override
            public int players() {
                return getServer().getOnlinePlayers().size();
            }
        });
        try {
            // A listen failure is logged and the plugin keeps running. Without a listener, the
            // bridge receives nothing.
            String listening = bridge.listen(relayBind);
            if (listening != null)
                log(messages.get("bridge-listen", listening));
        } catch (Exception e) {
            log(messages.get("bridge-failed", relayBind, String.valueOf(e)));
        }
    }

    /** Придержать входящее сообщение. Лишнее и устаревшее уходит сразу. */
    private void hold(String line) {
        // The new line goes in first, then the oldest lines beyond holdMaxMessages are dropped,
        // then any line older than holdMaxMinutes; with a limit of 20, the 21st message pushes out
        // the first. Age is checked only when a line is added, so a flush can still show lines
        // older than the limit.
        synchronized (pendingLines) {
            pendingLines.addLast(line);
            pendingTimes.addLast(new long[]{System.currentTimeMillis()});
            while (pendingLines.size() > holdMaxMessages) {
                pendingLines.removeFirst();
                pendingTimes.removeFirst();
            }
            long cutoff = System.currentTimeMillis() - holdMaxMinutes * 60_000L;
            while (!pendingTimes.isEmpty() && pendingTimes.peekFirst()[0] < cutoff) {
                pendingTimes.removeFirst();
                pendingLines.removeFirst();
            }
        }
    }

    /**
     * Показать придержанное. Игроки уже здесь, им можно.
     */
    void flushPending() {
        // Copies and clears both deques under the lock, then sends outside it so a slow send does
        // not block hold. Unlike deliverToGame, it does not schedule onto the main thread, so its
        // callers are expected to run there.
        List<String> lines;
        synchronized (pendingLines) {
            lines = new ArrayList<>(pendingLines);
            pendingLines.clear();
            pendingTimes.clear();
        }
        if (lines.isEmpty()) return;
        for (String line : lines) {
            TextComponent c = Component.text(line, NamedTextColor.GRAY);
            getServer().getOnlinePlayers().forEach(p -> p.sendMessage(c));
        }
        log(messages.get("flushed", lines.size()));
    }

    /**
     * config.yml: блок значков. Тег -> набор тайлов и резервный смайл.
     * Грузится при запуске и по /tgrelay reload.
     */
    private void loadBadges() {
        // A badge is stored only when it has at least one non-blank tile and a non-blank fallback;
        // other entries are skipped silently. The refreshed map is handed to the API client when
        // it exists.
        badges.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("telegram.badges");
        if (section != null) {
            for (String tag : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(tag);
                if (entry == null) continue;
                List<String> tiles = new ArrayList<>();
                for (String tile : entry.getStringList("tiles")) {
                    String t = text(tile);
                    if (!t.isEmpty()) tiles.add(t);
                }
                String fallback = text(entry.getString("fallback", ""));
                if (!tiles.isEmpty() && !fallback.isEmpty()) {
                    badges.put(tag, new TelegramApi.Badge(fallback, tiles));
                }
            }
        }
        if (api != null) api.badges(badges);
    }

    /** Настройки аватарок и сохранённые id стикеров из avatars.txt. */
    private void loadAvatars() {
        // Config values are read first. A blank fallback reverts to the default emoji.
        avatarsEnabled = getConfig().getBoolean("telegram.avatars.enabled", false);
        avatarPack = text(getConfig().getString("telegram.avatars.pack", ""));
        avatarOwnerId = getConfig().getLong("telegram.avatars.owner-id", 0L);
        String fb = text(getConfig().getString("telegram.avatars.fallback", "🧑"));
        avatarFallback = fb.isEmpty() ? "🧑" : fb;
        avatars.clear();
        Path f = avatarFile();
        if (Files.isRegularFile(f)) {
            try {
                for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                    String s = line.trim();
                    if (s.isEmpty() || s.startsWith("#")) continue;
                    // Each line is a nickname, a space and the sticker id; everything after the
                    // first space is the id. Blank lines, comment lines and lines without a space
                    // are ignored.
                    int sp = s.indexOf(' ');
                    if (sp > 0) avatars.put(s.substring(0, sp), s.substring(sp + 1).trim());
                }
            } catch (IOException e) {
                log("не смог прочитать avatars.txt: " + e);
            }
        }
        if (api != null) api.avatars(avatars, avatarFallback);
        log(messages.get("avatars-state",
                avatarsEnabled ? "on" : "off",
                avatarPack.isEmpty() ? "-" : avatarPack,
                avatars.size()));
    }

    private Path avatarFile() {
        return getDataFolder().toPath().resolve("avatars.txt");
    }

    /**
     * Synchronized because several async avatar tasks can finish together. Each call rewrites the
     * whole file from the current map.
     */
    private synchronized void saveAvatars() {
        Path f = avatarFile();
        try {
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Ник игрока и id его головы в паке аватарок.");
            avatars.forEach((nick, id) -> lines.add(nick + " " + id));
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("не смог записать avatars.txt: " + e);
        }
    }

    /** Заранее добавить голову игрока в пак. */
    void prefetchAvatar(String nick) {
        ensureAvatar(nick);
    }

    /**
     * Убедиться, что голова ника есть в паке, и добавить, если нет. Неблокирующий:
     * запросы и загрузка стикера идут асинхронно, сообщение само уходит без ожидания.
     */
    private void ensureAvatar(String nick) {
        // Bails out when avatars are off, the pack or owner is not configured, the nick already
        // has a sticker, or a task for it is running. avatarsPending.add returning false is what
        // stops a second task for the same nick.
        if (!avatarsEnabled || nick == null || nick.isBlank()) return;
        if (avatarPack.isBlank() || avatarOwnerId == 0L) return;
        if (avatars.containsKey(nick) || !avatarsPending.add(nick)) return;
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // Everything below runs on a Bukkit async thread, so the network calls never block
                // the game thread.
                HttpClient http = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10)).build();
                // Сначала голова из текущего скина через Mojang, иначе запасной сервис.
                byte[] png = null;
                try {
                    png = officialHead(http, nick);
                } catch (Exception e) {
                    log("официальная голова " + nick + " не вышла: " + e);
                }
                // The fallback head service is tried only when the profile route fails or returns
                // nothing. A non-200 status or empty body ends the attempt without a sticker.
                if (png == null || png.length == 0) {
                    HttpResponse<byte[]> headResponse = http.send(
                            HttpRequest.newBuilder(URI.create("https://mc-heads.net/avatar/" + nick + "/100"))
                                    .timeout(Duration.ofSeconds(15)).build(),
                            HttpResponse.BodyHandlers.ofByteArray());
                    if (headResponse.statusCode() != 200 || headResponse.body().length == 0) {
                        log("нет картинки головы для " + nick + ": HTTP " + headResponse.statusCode());
                        return;
                    }
                    png = headResponse.body();
                }
                String id = api.addAvatarSticker(avatarPack, avatarOwnerId, nick, png, avatarFallback);
                // An empty id, a null id or the literal text "null" counts as failure, and nothing
                // is stored.
                if (id == null || id.isEmpty() || "null".equals(id)) return;
                avatars.put(nick, id);
                saveAvatars();
                if (api != null) api.avatars(avatars, avatarFallback);
                log(messages.get("avatar-added", nick));
            } catch (Exception e) {
                log("не смог добавить голову " + nick + ": " + e);
            } finally {
                // Always released, so a failed attempt can be retried on the player's next chat
                // line.
                avatarsPending.remove(nick);
            }
        });
    }

    /**
     * Голова игрока из Mojang. Ник -> uuid -> текстуры текущего скина
     * -> вырезать лицо. Null, если любой шаг не прошёл.
     */
    private static byte[] officialHead(HttpClient http, String nick) throws Exception {
        // Three requests in sequence: nickname to UUID, UUID to session profile, then the skin
        // image. Any non-200 status or missing field returns null so ensureAvatar falls back.
        HttpResponse<String> profile = http.send(
                HttpRequest.newBuilder(URI.create(
                        "https://api.mojang.com/users/profiles/minecraft/" + URLEncoder.encode(nick, StandardCharsets.UTF_8)))
                        .timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (profile.statusCode() != 200) return null;
        Object id = Json.parseObject(profile.body()).get("id");
        if (!(id instanceof String uuid) || uuid.isBlank()) return null;

        HttpResponse<String> session = http.send(
                HttpRequest.newBuilder(URI.create(
                        "https://sessionserver.mojang.com/session/minecraft/profile/" + uuid))
                        .timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (session.statusCode() != 200) return null;
        String skinUrl = skinUrl(Json.parseObject(session.body()));
        if (skinUrl == null) return null;

        HttpResponse<byte[]> skin = http.send(
                HttpRequest.newBuilder(URI.create(skinUrl)).timeout(Duration.ofSeconds(15)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (skin.statusCode() != 200 || skin.body().length == 0) return null;
        return headImage(skin.body());
    }

    private static String skinUrl(Map<String, Object> profile) {
        // Goes through the profile's properties. Each value is Base64 JSON, and the first one
        // holding textures.SKIN.url wins. A value that fails Base64 decoding is skipped.
        if (!(profile.get("properties") instanceof List<?> props)) return null;
        for (Object o : props) {
            if (!(o instanceof Map<?, ?> prop) || !(prop.get("value") instanceof String value)) continue;
            try {
                String json = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
                Map<String, Object> tex = Json.parseObject(json);
                if (!(tex.get("textures") instanceof Map<?, ?> t)) continue;
                if (!(t.get("SKIN") instanceof Map<?, ?> skin)) continue;
                if (skin.get("url") instanceof String url) return url;
            } catch (IllegalArgumentException ignored) {
                // Битое значение, смотрим следующее.
            }
        }
        return null;
    }

    /**
     * Лицо 8x8 со скина, поверх слой шапки, растянуть до 100x100 для
     * стикера. PNG.
     */
    private static byte[] headImage(byte[] skinBytes) throws IOException {
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinBytes));
        // Rejects images that do not decode or are smaller than 64x32, because the face and hat
        // regions read below need x up to 47 and y up to 15.
        if (skin == null || skin.getWidth() < 64 || skin.getHeight() < 32) return null;
        BufferedImage head = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The face is the 8x8 block at (8,8) and the hat layer the block at (40,8). over
                // blends the hat onto the face pixel by pixel.
                int base = skin.getRGB(8 + x, 8 + y);   // Лицо.
                int over = skin.getRGB(40 + x, 8 + y);  // Слой шапки.
                head.setRGB(x, y, over(base, over));
            }
        }
        BufferedImage sticker = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sticker.createGraphics();
        // Nearest-neighbour scaling keeps the pixel-art edges sharp. 100 / 8 = 12.5, so source
        // pixels come out 12 or 13 pixels wide.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(head, 0, 0, 100, 100, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(sticker, "png", out);
        return out.toByteArray();
    }

    /** Наложить пиксель top поверх bot с учётом прозрачности. */
    private static int over(int bot, int top) {
        // Straight alpha blend of top over bot. For example, half-opaque red (alpha 128) over
        // opaque blue gives r = 255*128/255 = 128, b = 255*127/255 = 127 and alpha = 128 +
        // 255*127/255 = 255. Fully transparent or opaque tops return a pixel unchanged.
        int a = (top >>> 24) & 0xFF;
        if (a == 0) return bot;
        if (a == 255) return top;
        int inv = 255 - a;
        int r = (((top >> 16) & 0xFF) * a + ((bot >> 16) & 0xFF) * inv) / 255;
        int g = (((top >> 8) & 0xFF) * a + ((bot >> 8) & 0xFF) * inv) / 255;
        int b = ((top & 0xFF) * a + (bot & 0xFF) * inv) / 255;
        int outA = a + ((bot >>> 24) & 0xFF) * inv / 255;
        return (outA << 24) | (r << 16) | (g << 8) | b;
    }

    private Path subscribedFile() {
        return getDataFolder().toPath().resolve("subscribed.txt");
    }

    /** subscribed.txt: чаты, привязанные кодом из игры, по одному id в строке. */
    private void loadSubscribed() {
        // Cleared first so a reload drops removed entries. A missing file simply means no
        // subscribers.
        subscribed.clear();
        Path f = subscribedFile();
        if (!Files.isRegularFile(f)) return;
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                subscribed.add(s);
            }
        } catch (IOException e) {
            log("не смог прочитать subscribed.txt: " + e);
        }
    }

    private void saveSubscribed() {
        Path f = subscribedFile();
        try {
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Чаты, которые привязали аккаунт кодом из игры: они получают рассылку.");
            // Sorted so the file is stable between writes.
            subscribed.stream().sorted().forEach(lines::add);
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("не смог записать subscribed.txt: " + e);
        }
    }

    /** Записать чат в подписчики и сразу в живой список рассылки, без перезагрузки конфига. */
    private void addSubscriber(String chatId) {
        // The file is written only when the chat is new to subscribed. A chat listed in
        // disabled-chats.txt is stored but not added to the live broadcast list.
        if (chatId == null || chatId.isBlank()) return;
        if (!subscribed.contains(chatId)) {
            subscribed.add(chatId);
            saveSubscribed();
        }
        // Имя тянем, только когда чат реально новый в рассылке.
        if (!disabledChats.contains(chatId) && !chats.contains(chatId)) {
            chats.add(chatId);
            log(messages.get("chat-subscribed", chatLabel(chatId)));
            // Fetches names only for chats that still lack one, so the new chat gets a label
            // without re-querying the others.
            refreshChatNames(true);
        }
    }

    /** Когда в чат последний раз напоминали о привязке. */
    private final Map<String, Long> linkHints = new ConcurrentHashMap<>();

    /** Напомнить о привязке, не чаще раза в полчаса на чат. */
    private void askToLink(String chatId) {
        // At most one reminder per chat every 30 minutes. The time is stored before queueing, so a
        // full outbox still counts as reminded.
        if (chatId == null || chatId.isBlank()) return;
        long now = System.currentTimeMillis();
        Long last = linkHints.get(chatId);
        if (last != null && now - last < 30 * 60_000L) return;
        linkHints.put(chatId, now);
        enqueueTo(List.of(chatId), messages.get("link-required"));
        log(messages.get("link-required-log", chatId));
    }

    /**
     * Узнаваемое имя чата в логах, а не одни цифры. Если имя ещё не подтянулось,
     * остаётся id.
     */
    String chatLabel(String chatId) {
        // Returns the bare id until a name is known; with a name it gives the name in quotes
        // followed by the id in parentheses.
        String name = chatNames.get(chatId);
        if (name == null || name.isBlank()) return chatId;
        return "«" + name + "»" + " (" + chatId + ")";
    }

    private Path chatNamesFile() {
        return getDataFolder().toPath().resolve("chat-names.txt");
    }

    /**
     * Same format as avatars.txt: id, a space, then the name. Lines without a space after a
     * non-empty id are skipped.
     */
    private void loadChatNames() {
        chatNames.clear();
        Path f = chatNamesFile();
        if (!Files.isRegularFile(f)) return;
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                int sp = s.indexOf(' ');
                if (sp <= 0) continue;
                chatNames.put(s.substring(0, sp), s.substring(sp + 1).trim());
            }
        } catch (IOException e) {
            log("не смог прочитать chat-names.txt: " + e);
        }
    }

    private void saveChatNames() {
        Path f = chatNamesFile();
        try {
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# id чата и его имя в Telegram — только для логов, рассылке не мешает.");
            chatNames.forEach((id, name) -> lines.add(id + " " + name));
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("не смог записать chat-names.txt: " + e);
        }
    }

    /**
     * Подтянуть имена чатов в фоновом потоке, с паузой между запросами.
     * С onlyMissing запрашиваются только чаты, у которых имени ещё нет.
     */
    private void refreshChatNames(boolean onlyMissing) {
        // Does nothing before the API client exists or on a spoke. The loop sleeps 120 ms between
        // requests and writes the file once, only if a name changed. A blank result keeps the
        // stored name.
        if (api == null || isSpoke()) return;
        Thread t = new Thread(() -> {
            boolean changed = false;
            for (String chat : chats) {
                if (onlyMissing && !chatNames.getOrDefault(chat, "").isBlank()) continue;
                String name = api.chatName(chat);
                if (!name.isBlank() && !name.equals(chatNames.get(chat))) {
                    chatNames.put(chat, name);
                    changed = true;
                }
                try {
                    Thread.sleep(120);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and exits without saving names fetched so far.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (changed) saveChatNames();
        }, "TgRelay-names");
        t.setDaemon(true);
        t.start();
    }

    private Path disabledChatsFile() {
        return getDataFolder().toPath().resolve("disabled-chats.txt");
    }

    /**
     * Чаты, где бот заблокирован или которые удалены. Сами не оживают: вернуть можно,
     * удалив строку из файла и сделав /tgrelay reload.
     */
    private void loadDisabledChats() {
        // Entries here are removed from chats on every load. sendLoop adds to this set when
        // Telegram reports a chat as gone.
        disabledChats.clear();
        Path f = disabledChatsFile();
        if (!Files.isRegularFile(f)) return;
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                disabledChats.add(s);
            }
        } catch (IOException e) {
            log("не смог прочитать disabled-chats.txt: " + e);
        }
    }

    private void saveDisabledChats() {
        Path f = disabledChatsFile();
        try {
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Чаты, в которых бот заблокирован или которые удалены.");
            lines.add("# Плагин перестал в них писать. Вернуть: удалить строку и /tgrelay reload.");
            disabledChats.stream().sorted().forEach(lines::add);
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("не смог записать disabled-chats.txt: " + e);
        }
    }

    /** Сколько чатов уже известно мёртвыми. */
    int disabledChatsCount() {
        return disabledChats.size();
    }

    /**
     * Pulls the number with a regex rather than a full JSON parse. Any missing file, missing key
     * or error yields 0, so the next poll starts from 1 and Telegram returns whatever updates it
     * still holds.
     */
    private long loadOffset() {
        try {
            if (stateFile == null || !Files.exists(stateFile)) return 0L;
            String json = Files.readString(stateFile, StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("\"offset\"\\s*:\\s*(\\d+)").matcher(json);
            if (!matcher.find()) return 0L;
            return Long.parseLong(matcher.group(1));
        } catch (Exception e) {
            log(messages.get("state-read-error", String.valueOf(e)));
            return 0L;
        }
    }

    /**
     * Rewrites the whole file with the single offset field that loadOffset looks for.
     */
    private void saveOffset(long newOffset) {
        try {
            if (stateFile == null) return;
            Path parent = stateFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(stateFile, "{\"offset\":" + newOffset + "}", StandardCharsets.UTF_8);
        } catch (IOException e) {
            log(messages.get("state-write-error", String.valueOf(e)));
        }
    }

    /**
     * Lines that are not valid UUIDs are skipped silently.
     */
    private void loadMuted() {
        muted.clear();
        if (mutedFile == null || !Files.isRegularFile(mutedFile)) return;
        try {
            for (String line : Files.readAllLines(mutedFile, StandardCharsets.UTF_8)) {
                String value = line.trim();
                if (value.isEmpty() || value.startsWith("#")) continue;
                try {
                    muted.add(UUID.fromString(value));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            log("не смог прочитать muted.txt: " + e);
        }
    }

    /**
     * Writes sorted UUIDs with no header. loadMuted would skip one anyway.
     */
    private void saveMuted() {
        if (mutedFile == null) return;
        try {
            Path parent = mutedFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            List<String> lines = new ArrayList<>();
            muted.stream().map(UUID::toString).sorted().forEach(lines::add);
            Files.write(mutedFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("не смог записать muted.txt: " + e);
        }
    }

    /**
     * Перенести привязки операторов из data.json плагина TelegramChat, если своих
     * привязок ещё нет.
     */
    private void importLegacyLinks() {
        // Runs only while no links exist. It reads data.json from a sibling plugin folder, expects
        // a linkedChats object mapping chat id to player UUID, and imports only current operators.
        // Bad UUIDs are skipped, and the file is saved only when something was imported.
        if (links.size() > 0) return;
        Path legacy = getDataFolder().toPath().getParent().resolve("TelegramChat").resolve("data.json");
        if (!Files.isRegularFile(legacy)) return;
        try {
            String json = Files.readString(legacy, StandardCharsets.UTF_8);
            Object linkedChats = Json.parseObject(json).get("linkedChats");
            if (!(linkedChats instanceof Map<?, ?> map)) return;
            Set<UUID> admins = operatorIds();
            int imported = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String chatId = String.valueOf(entry.getKey());
                try {
                    UUID id = UUID.fromString(String.valueOf(entry.getValue()));
                    if (!admins.contains(id)) continue;
                    links.put(chatId, id);
                    imported++;
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (imported > 0) {
                links.save();
                log(messages.get("links-imported", imported));
            }
        } catch (Exception e) {
            log(messages.get("links-import-failed", String.valueOf(e)));
        }
    }

    /** UUID операторов сервера. */
    Set<UUID> operatorIds() {
        Set<UUID> ids = new HashSet<>();
        try {
            // Keeps only entries that still report isOp. A failure reading the list gives an empty
            // set, which leaves moderation with no private targets.
            for (OfflinePlayer op : getServer().getOperators()) {
                if (op.isOp()) ids.add(op.getUniqueId());
            }
        } catch (Exception e) {
            log("не смог прочитать ops.json: " + e);
        }
        return ids;
    }

    @Override
    public void onDisable() {
        // Cleared before the interrupts so both loops exit instead of continuing after an
        // interrupted sleep or poll. Items still in the outbox are not sent.
        running.set(false);
        if (poller != null) poller.interrupt();
        if (sender != null) sender.interrupt();
        if (bridge != null) {
            bridge.close();
            bridge = null;
        }
        // Runs after the bridge is closed, and sends directly because the sender thread is
        // stopping.
        sendStoppingNotice();
        getLogger().info(messages.get("stopped"));
    }

    /** Прочитать config.yml. false, если настройки негодны и плагин отключён. */
    private boolean loadSettings() {
        // Rereads config.yml from disk; both onEnable and /tgrelay reload pass through here.
        reloadConfig();
        FileConfiguration config = getConfig();

        messages = new Messages(this, config.getString("language", "en"));

        serverName = text(config.getString("server.name", ""));
        serverEmoji = text(config.getString("server.emoji", ""));

        // Any value other than hub or spoke, including a typo, falls back to standalone.
        relayMode = text(config.getString("relay.mode", MODE_STANDALONE)).toLowerCase(Locale.ROOT);
        if (!MODE_HUB.equals(relayMode) && !MODE_SPOKE.equals(relayMode)) relayMode = MODE_STANDALONE;
        relayToken = text(config.getString("relay.token", ""));
        relayBind = text(config.getString("relay.bind", ""));
        relayHub = text(config.getString("relay.hub", ""));
        relaySpokes = new ArrayList<>();
        for (String spoke : config.getStringList("relay.spokes")) {
            String s = text(spoke);
            if (!s.isEmpty()) relaySpokes.add(s);
        }

        botToken = text(config.getString("bot.token", ""));
        // A spoke needs only a hub address. Hub and standalone need a bot token, and one starting
        // with PUT_ is rejected like an empty one. Each failure disables the plugin, including
        // during /tgrelay reload.
        if (MODE_SPOKE.equals(relayMode)) {
            if (relayHub.isEmpty()) {
                getLogger().severe(messages.get("no-hub-url"));
                getServer().getPluginManager().disablePlugin(this);
                return false;
            }
        } else if (botToken.isEmpty() || botToken.startsWith("PUT_")) {
            getLogger().severe(messages.get("no-token"));
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }
        // Мост без пароля не запускаем.
        if (!MODE_STANDALONE.equals(relayMode) && relayToken.isEmpty()) {
            getLogger().severe(messages.get("no-relay-token"));
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }

        configuredChats = config.getStringList("bot.chats").size();
        // These files must load before the chat list is built, because the disabled set filters it
        // and subscribed chats are added to it.
        loadDisabledChats();
        loadSubscribed();
        loadChatNames();
        chats.clear();
        int skipped = 0;
        for (String raw : config.getStringList("bot.chats")) {
            String chatId = text(raw);
            if (chatId.isEmpty()) continue;
            // Мёртвые чаты из disabled-chats.txt пропускаем.
            if (disabledChats.contains(chatId)) {
                skipped++;
                continue;
            }
            chats.add(chatId);
        }
        if (skipped > 0) {
            getLogger().info(messages.get("chats-skipped", skipped));
        }
        // Чаты, привязанные кодом, тоже в рассылку.
        for (String id : subscribed) {
            if (!disabledChats.contains(id) && !chats.contains(id)) {
                chats.add(id);
            }
        }
        // Without bot.listen, listening mirrors bot.chats as written, including chats marked
        // disabled. Subscribed chats are not added here.
        listenChats = new ArrayList<>(config.getStringList("bot.listen"));
        if (listenChats.isEmpty()) {
            // Без bot.listen слушаем чаты из bot.chats.
            for (String raw : config.getStringList("bot.chats")) {
                String cid = text(raw);
                if (!cid.isEmpty()) listenChats.add(cid);
            }
        }
        // A spoke can run without chats because it forwards everything to the hub.
        if (chats.isEmpty() && !MODE_SPOKE.equals(relayMode)) {
            getLogger().severe(messages.get("no-chats"));
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }

        formatFromMc = config.getString("format.from-minecraft", "%player%: %message%");
        formatToMc = config.getString("format.to-minecraft", "[TG] %sender%: %message%");
        pollTimeout = Math.max(5, Math.min(50, config.getInt("polling.timeout-seconds", 25)));
        messagesPerSecond = Math.max(1, Math.min(20, config.getInt("queue.messages-per-second", 3)));

        // Если delivery.when-empty не задан, читаем старый ключ hold-when-empty.
        String empty = text(config.getString("delivery.when-empty", ""));
        // delivery.when-empty takes priority: wait or hold mean WHEN_WAIT, and skip, echo or drop
        // mean WHEN_SKIP. Any other value, including a missing key, falls back to the boolean
        // hold-when-empty, which defaults to true. With neither key set, messages are held.
        whenEmpty = switch (empty.toLowerCase(Locale.ROOT)) {
            case "wait", "hold" -> WHEN_WAIT;
            case "skip", "echo", "drop" -> WHEN_SKIP;
            default -> config.getBoolean("delivery.hold-when-empty", true) ? WHEN_WAIT : WHEN_SKIP;
        };
        holdMaxMinutes = Math.max(1, config.getInt("delivery.hold-max-minutes", 10));
        holdMaxMessages = Math.max(1, config.getInt("delivery.hold-max-messages", 20));

        muteEnabled = config.getBoolean("mute.enabled", true);
        muteEvents = !"chat".equalsIgnoreCase(config.getString("mute.scope", "all"));
        mutePrefix = config.getString("mute.prefix", "[mute] ");
        moderationChat = config.getString("moderation.chat", "");
        if (moderationChat == null) moderationChat = "";

        linkingRequired = config.getBoolean("linking.required", true);

        loadBadges();
        loadAvatars();

        noticesEnabled = config.getBoolean("notices.enabled", true);
        noticesPrefix = config.getString("notices.prefix", "[TgRelay] ");
        // Both outage thresholds are clamped: at least 1 failure and at least 30 seconds.
        pollFailureLimit = Math.max(1, config.getInt("notices.poll-failures", 5));
        outageSeconds = Math.max(30, config.getInt("notices.outage-seconds", 120));

        // Мост настраивается только при запуске: при смене его настроек нужен перезапуск.
        if (!bridgeSignature.isEmpty() && !bridgeSignature.equals(bridgeSignature())) {
            getLogger().warning(messages.get("restart-required"));
        }
        return true;
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** standalone | hub | spoke. */
    static final String MODE_STANDALONE = "standalone";
    static final String MODE_HUB = "hub";
    static final String MODE_SPOKE = "spoke";

    boolean isSpoke() {
        return MODE_SPOKE.equals(relayMode);
    }

    boolean isHub() {
        return MODE_HUB.equals(relayMode);
    }

    /** Снимок настроек моста, чтобы заметить их смену при /tgrelay reload. */
    private String bridgeSignature() {
        // Includes the bot token, so changing it on reload also triggers the restart warning.
        return String.join("|", relayMode, relayBind, relayToken, relayHub,
                String.join(",", relaySpokes), botToken);
    }

    /** Подставить имя и смайл сервера в сообщение. */
    private String withServer(String text) {
        // Each placeholder is replaced only when its value is set; with an empty server name,
        // %server% stays in the text as written.
        if (text == null) return null;
        String out = text;
        if (!serverEmoji.isEmpty() && out.indexOf("%server_emoji%") >= 0)
            out = out.replace("%server_emoji%", serverEmoji);
        if (!serverName.isEmpty() && out.indexOf("%server%") >= 0)
            out = out.replace("%server%", serverName);
        return out;
    }

    void relayChat(Player player, String message) {
        if (message == null || message.isBlank()) return;
        // Starts the sticker upload early. The message itself does not wait for it.
        ensureAvatar(player.getName());
        // %message% is substituted last, so placeholders typed by the player are not expanded by
        // the earlier replaces. %tag% is left for deliver or relayMuted to fill.
        String line = withServer(formatFromMc
                .replace("%avatar%", avatarsEnabled ? "{avatar:" + player.getName() + "}" : "")
                .replace("%player%", player.getName())
                .replace("%message%", message));
        deliver(player.getUniqueId(), line, true);
    }

    void relayEvent(Player player, String message) {
        if (message == null || message.isBlank()) return;
        String line = message.replace("%avatar%", avatarsEnabled ? "{avatar:" + player.getName() + "}" : "");
        // Events obey mute only when muteEvents is true.
        deliver(player.getUniqueId(), withServer(line), muteEvents);
    }

    /** В рассылку, а от замьюченного игрока — только модерации. */
    private void deliver(UUID playerId, String text, boolean mutable) {
        // A muted player's line is never broadcast. Otherwise %tag% is removed and the line goes
        // to every broadcast chat.
        if (mutable && muteEnabled && muted.contains(playerId)) {
            relayMuted(text);
            return;
        }
        enqueue(text.replace("%tag%", ""));
    }

    /**
     * With a prefix like "[m]", "%tag%Steve: hi" becomes "[m] Steve: hi"; text without %tag% gets
     * the prefix in front. A blank prefix adds nothing.
     */
    private void relayMuted(String text) {
        String tagged;
        if (text.contains("%tag%")) {
            tagged = text.replace("%tag%", mutePrefix.isBlank() ? "" : mutePrefix + " ");
        } else {
            tagged = mutePrefix.isBlank() ? text : mutePrefix + " " + text;
        }
        String line = withServer(tagged);
        // Стоянка отдаёт замьюченное хабу, модерацию решает он.
        if (isSpoke()) {
            // A spoke has no moderation targets of its own. It queues the line flagged muted, and
            // sendToHub passes the flag on.
            enqueueMuted(line);
            return;
        }
        List<String> targets = moderationTargets();
        if (targets.isEmpty()) {
            log(messages.get("muted-console", line));
            return;
        }
        enqueueTo(targets, line);
    }

    /**
     * Runs on the hub for lines already formatted on the spoke, so withServer is not applied
     * again. Muted lines follow the same moderation routing as local ones.
     */
    private void acceptFromSpoke(String text, boolean mutedLine) {
        if (!mutedLine) {
            enqueue(text);
            return;
        }
        List<String> targets = moderationTargets();
        if (targets.isEmpty()) {
            log(messages.get("muted-console", text));
            return;
        }
        enqueueTo(targets, text);
    }

    /** Чат модерации, а без него — личка привязанных операторов. */
    private List<String> moderationTargets() {
        // A configured moderation chat wins. Otherwise the result is the Telegram ids linked to
        // current operators, and it is empty if none are linked.
        if (moderationChat != null && !moderationChat.isBlank()) return List.of(moderationChat);
        return links.telegramIdsOf(operatorIds());
    }

    void relayBroadcast(String message) {
        if (message == null || message.isBlank()) return;
        String line = withServer(message);
        enqueue(line);
        log(messages.get("broadcast-relayed", line));
    }

    private void notifyAdmins(String text) {
        // With no targets the notice only reaches the console log. Otherwise it gets the notices
        // prefix and server placeholders.
        if (!noticesEnabled || text == null || text.isBlank()) return;
        List<String> targets = moderationTargets();
        if (targets.isEmpty()) {
            log(messages.get("notices-console", text));
            return;
        }
        enqueueTo(targets, withServer(noticesPrefix + text));
    }

    void enqueue(String text) {
        enqueueTo(null, text);
    }

    private void enqueueTo(List<String> targets, String text) {
        enqueueInternal(targets, text, false);
    }

    private void enqueueMuted(String text) {
        enqueueInternal(null, text, true);
    }

    private void enqueueInternal(List<String> targets, String text, boolean mutedLine) {
        if (text == null || text.isBlank()) return;
        // Cut to 4000 characters to stay under Telegram's 4096-character message limit.
        if (text.length() > 4000) text = text.substring(0, 4000);
        if (!outbox.offer(new Outgoing(text, targets, mutedLine))) {
            // Only the first 60 characters are logged when the queue is full.
            log(messages.get("queue-full", text.substring(0, Math.min(60, text.length()))));
        }
    }

    private void sendLoop() {
        while (running.get()) {
            try {
                // The one-second wait lets the loop notice running turning false even when nothing
                // is queued.
                Outgoing out = outbox.poll(1, TimeUnit.SECONDS);
                if (out == null) continue;
                if (isSpoke()) {
                    sendToHub(out);
                    continue;
                }
                // A null target list means every live broadcast chat. Iterating the copy-on-write
                // list is unaffected by the removal below.
                for (String chatId : out.targets != null ? out.targets : chats) {
                    if (!running.get()) return;
                    if (api.send(chatId, out.text) == TelegramApi.Result.GONE) {
                        // Мёртвый чат рассылки отключаем, недоступного админа только отмечаем.
                        if (out.targets == null && chats.remove(chatId)) {
                            disabledChats.add(chatId);
                            saveDisabledChats();
                            log(messages.get("chat-disabled", chatLabel(chatId)));
                        } else if (out.targets != null) {
                            log(messages.get("admin-unreachable", chatLabel(chatId)));
                        }
                        continue;
                    }
                    Thread.sleep(1000L / messagesPerSecond);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Any other error is logged and the loop moves on, so targets not yet reached for
                // this item are skipped.
                log(messages.get("sender-error", String.valueOf(e)));
            }
        }
    }

    /** Отдать сообщение хабу, до трёх попыток с растущей паузой. */
    private void sendToHub(Outgoing out) {
        if (bridge == null) {
            log(messages.get("hub-unreachable", relayHub, "bridge is not running"));
            return;
        }
        // Up to three attempts, sleeping 1 s after the first failure and 2 s after the second. An
        // interrupt ends it at once, and the message is lost after the third failure. A line for
        // given targets (an admin notice) goes flagged muted, so the hub routes it to moderation.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                bridge.postEvent(out.text, out.muted || out.targets != null);
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                if (attempt == 3) {
                    log(messages.get("hub-unreachable", relayHub, String.valueOf(e)));
                    return;
                }
                try {
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Один опрос с одним повтором после короткой паузы. */
    private List<TelegramApi.Update> pollOnce() throws Exception {
        // A first failure waits 2 s and retries once with the same offset; a second failure
        // propagates to pollLoop. An interrupt is rethrown so the thread can stop.
        try {
            return api.poll(offset.get() + 1, pollTimeout);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            Thread.sleep(2000);
            return api.poll(offset.get() + 1, pollTimeout);
        }
    }

    private void pollLoop() {
        while (running.get()) {
            try {
                List<TelegramApi.Update> updates = pollOnce();
                // The first success after failures clears the streak. The recovery notice goes out
                // only if an outage was announced.
                if (pollFailures.getAndSet(0) != 0) {
                    firstFailureAt = 0;
                    if (telegramDown) {
                        telegramDown = false;
                        log(messages.get("telegram-up"));
                        notifyAdmins(messages.get("telegram-up"));
                    }
                }
                long last = offset.get();
                for (TelegramApi.Update update : updates) {
                    last = Math.max(last, update.updateId);
                    // Codes are checked before the link requirement, so an unlinked user can
                    // complete linking from any chat.
                    if (tryLink(update)) continue;
                    if (linkingRequired && links.playerOf(update.fromId) == null) {
                        askToLink(update.chatId);
                        continue;
                    }
                    // Link handling and reminders apply in any chat. Only listened chats reach the
                    // game.
                    if (!listenChats.contains(update.chatId)) continue;
                    String line = withServer(formatToMc.replace("%tag%", "")
                            .replace("%sender%", minecraftName(update.fromId, update.sender))
                            .replace("%message%", update.text));
                    // The hub forwards the line to spokes before showing it locally.
                    if (isHub() && bridge != null) bridge.pushInbound(line);
                    showInGame(line, update.chatId);
                }
                // Saved once per batch after all updates are handled. If the plugin dies
                // mid-batch, that batch is fetched again on the next start.
                if (last != offset.get()) {
                    offset.set(last);
                    saveOffset(last);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                long failures = pollFailures.incrementAndGet();
                long now = System.currentTimeMillis();
                if (firstFailureAt == 0) firstFailureAt = now;
                // Announced once per outage when either threshold is met first. With a limit of 5
                // and 120 s, the notice follows the 5th failed round or the first round ending 120
                // s after the first failure.
                boolean outage = now - firstFailureAt >= outageSeconds * 1000L;
                if (!telegramDown && (failures >= pollFailureLimit || outage)) {
                    telegramDown = true;
                    log(messages.get("poll-failed", String.valueOf(e)));
                    notifyAdmins(messages.get("telegram-down", failures, String.valueOf(e.getMessage())));
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Показать входящее в игре. Сообщение из Telegram ещё зеркалится в остальные чаты
     * рассылки и при пустом сервере может быть придержано.
     */
    private void showInGame(String line, String fromChat) {
        // Only Telegram lines are copied to the other broadcast chats; the source chat is removed
        // from the copy.
        boolean fromTelegram = fromChat != null && !fromChat.isBlank();
        if (fromTelegram) {
            List<String> others = new ArrayList<>(chats);
            others.remove(fromChat);
            if (!others.isEmpty()) {
                enqueueTo(others, line);
                log(messages.get("mirrored", line));
            }
        }
        if (!getServer().getOnlinePlayers().isEmpty()) {
            deliverToGame(line);
            return;
        }
        // Lines from the hub are never held; with nobody online they are only logged.
        if (!fromTelegram) {
            log(messages.get("spoke-copy-dropped", line));
            return;
        }
        if (WHEN_WAIT.equals(whenEmpty)) {
            hold(line);
            log(messages.get("held", line));
            return;
        }
        log(messages.get("dropped", line));
    }

    /** Ник привязанного игрока вместо имени в Telegram, если он известен. */
    private String minecraftName(String telegramId, String fallback) {
        // Tries the online player, then the offline record. It falls back to the Telegram display
        // name when the id has no link or no name is found.
        UUID playerId = links.playerOf(telegramId);
        if (playerId == null) return fallback;
        String name = null;
        Player online = getServer().getPlayer(playerId);
        if (online != null) name = online.getName();
        if (name == null || name.isBlank()) {
            try {
                name = getServer().getOfflinePlayer(playerId).getName();
            } catch (Exception e) {
                name = null;
            }
        }
        return name != null && !name.isBlank() ? name : fallback;
    }

    private void deliverToGame(String line) {
        TextComponent c = Component.text(line, NamedTextColor.GRAY);
        // Scheduled onto the main server thread because callers run on the poller or bridge
        // threads.
        getServer().getScheduler().runTask(this, () -> {
            getServer().getOnlinePlayers().forEach(p -> p.sendMessage(c));
            log(messages.get("shown", line));
        });
    }

    /** Принять код привязки из Telegram. true, если сообщение было кодом (даже просроченным). */
    private boolean tryLink(TelegramApi.Update update) {
        // Returns false at once when no codes are outstanding, so normal chat costs nothing.
        if (update.fromId == null || update.fromId.isEmpty() || linkCodes.isEmpty()) return false;
        String text = update.text == null ? "" : update.text.trim();
        // Код может прийти как /start КОД.
        if (text.toLowerCase(Locale.ROOT).startsWith("/start")) text = text.substring(6).trim();
        String code = Links.normalise(text);
        if (code.isEmpty() || code.length() > 12) return false;
        LinkCode link = linkCodes.get(code);
        if (link == null) return false;
        // Removed before the expiry check, so a code works once. An expired one still returns
        // true, so the text is not shown in game.
        linkCodes.remove(code);
        if (link.expiresAt < System.currentTimeMillis()) return true;
        UUID playerId = link.player;
        links.put(update.fromId, playerId);
        String name = playerId.toString();
        Player online = getServer().getPlayer(playerId);
        if (online != null) {
            name = online.getName();
            getServer().getScheduler()
                    .runTask(this, () -> online.sendMessage(Component.text(messages.get("link-done"))));
        }
        // The chat that sent the code is added to the broadcast list, and a welcome message is
        // queued there.
        addSubscriber(update.chatId);
        enqueueTo(List.of(update.chatId), messages.get("link-welcome", name));
        log(messages.get("link-log", name, update.fromId));
        return true;
    }

    /** Новый код привязки; null, если не удалось подобрать свободный. */
    private String newLinkCode(UUID playerId) {
        long now = System.currentTimeMillis();
        // Expired codes are purged first so they do not block fresh ones.
        linkCodes.entrySet().removeIf(e -> e.getValue().expiresAt < now);
        // Six characters from the 32-letter alphabet give 32^6 ≈ 1.07 billion codes. After 50
        // collisions in a row it gives up and returns null.
        for (int attempt = 0; attempt < 50; attempt++) {
            StringBuilder code = new StringBuilder(6);
            for (int i = 0; i < 6; i++) {
                code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            }
            String value = code.toString();
            if (!linkCodes.containsKey(value)) {
                linkCodes.put(value, new LinkCode(playerId, now + LINK_CODE_TTL_MS));
                return value;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completes only the first argument. Admin subcommands are offered only to senders with
        // tgrelay.admin.
        if (args.length > 1) return List.of();
        String prefix = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        List<String> result = new ArrayList<>();
        for (String sub : PLAYER_SUBCOMMANDS) {
            if (sub.startsWith(prefix)) result.add(sub);
        }
        if (sender.hasPermission("tgrelay.admin")) {
            for (String sub : ADMIN_SUBCOMMANDS) {
                if (sub.startsWith(prefix)) result.add(sub);
            }
        }
        return result;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Component.text(messages.get("usage")));
            return true;
        }
        // The subcommand is matched case-insensitively. reload, testmute, chats and reason check
        // tgrelay.admin first.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "off":
                return setMuted(sender, true);
            case "on":
                return setMuted(sender, false);
            case "link":
                return link(sender);
            case "unlink":
                return unlink(sender);
            case "status":
                return status(sender);
            case "reload":
                if (!requireAdmin(sender)) return true;
                // A failing reload has already disabled the plugin inside loadSettings.
                if (loadSettings()) {
                    refreshChatNames(true);
                    sender.sendMessage(Component.text(messages.get("reloaded")));
                } else {
                    sender.sendMessage(Component.text(messages.get("reload-failed")));
                }
                return true;
            case "testmute":
                if (!requireAdmin(sender)) return true;
                return testModeration(sender);
            case "chats":
                if (!requireAdmin(sender)) return true;
                return listChats(sender);
            case "reason": {
                if (!requireAdmin(sender)) return true;
                if (args.length < 2) {
                    sender.sendMessage(Component.text(messages.get("reason-usage")));
                    return true;
                }
                // Joins all words after "reason". Setting a reason also records the sender as
                // initiator unless one is already known.
                String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
                stopReason = reason;
                if (stopInitiator.isEmpty()) stopInitiator = sender.getName();
                sender.sendMessage(Component.text(messages.get("reason-set", reason)));
                return true;
            }
            default:
                sender.sendMessage(Component.text(messages.get("usage")));
                return true;
        }
    }

    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission("tgrelay.admin")) return true;
        sender.sendMessage(Component.text(messages.get("no-permission")));
        return false;
    }

    private boolean setMuted(CommandSender sender, boolean mute) {
        // With muting off in config, the command is refused and nothing is stored.
        if (!muteEnabled) {
            sender.sendMessage(Component.text(messages.get("mute-disabled")));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text(messages.get("players-only")));
            return true;
        }
        UUID id = player.getUniqueId();
        if (mute) {
            muted.add(id);
        } else {
            muted.remove(id);
        }
        saveMuted();
        player.sendMessage(Component.text(messages.get(mute ? "mute-on" : "mute-off")));
        log(messages.get(mute ? "mute-log-on" : "mute-log-off", player.getName()));
        return true;
    }

    private boolean link(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text(messages.get("players-only")));
            return true;
        }
        // The code is always stored locally too.
        String code = newLinkCode(player.getUniqueId());
        if (code == null) {
            sender.sendMessage(Component.text(messages.get("link-busy")));
            return true;
        }
        // Telegram опрашивает хаб, поэтому стоянка передаёт код ему.
        if (isSpoke() && bridge != null) {
            bridge.postLinkCode(code, player.getUniqueId().toString(), player.getName());
        }
        // The 10 shown to the player is a literal that matches the 10-minute LINK_CODE_TTL_MS.
        sender.sendMessage(Component.text(messages.get("link-code", code, 10)));
        return true;
    }

    private boolean unlink(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text(messages.get("players-only")));
            return true;
        }
        // Checked before removal so the reply can say whether a link existed.
        boolean wasLinked = !links.telegramIdsOf(Set.of(player.getUniqueId())).isEmpty();
        links.removePlayer(player.getUniqueId());
        sender.sendMessage(Component.text(messages.get(wasLinked ? "unlink-done" : "unlink-none")));
        return true;
    }

    private boolean status(CommandSender sender) {
        // Without the admin permission, players see only their own mute state and the console gets
        // a refusal.
        if (!sender.hasPermission("tgrelay.admin")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text(messages.get("no-permission")));
                return true;
            }
            boolean isMuted = muted.contains(player.getUniqueId());
            sender.sendMessage(Component.text(messages.get("status-player",
                    messages.get(isMuted ? "state-muted" : "state-normal"))));
            return true;
        }
        sender.sendMessage(Component.text(messages.get("status", chats.size(), outbox.size(),
                offset.get(), pendingLines.size(), muted.size(), links.size())));
        sender.sendMessage(Component.text(messages.get("status-mode", relayMode,
                serverName.isEmpty() ? "-" : serverName, bridgeWhere())));
        sender.sendMessage(Component.text(messages.get("moderation-status", moderationWhere())));
        if (disabledChatsCount() > 0) {
            sender.sendMessage(Component.text(messages.get("disabled-status", disabledChatsCount(),
                    configuredChats)));
        }
        return true;
    }

    private String bridgeWhere() {
        if (isSpoke()) return relayHub;
        if (isHub()) {
            // On the hub, the spoke count is shown only while the bridge object exists.
            return bridge != null ? messages.get("status-spokes", relayBind, bridge.spokeCount()) : relayBind;
        }
        return "-";
    }

    private boolean listChats(CommandSender sender) {
        sender.sendMessage(Component.text(messages.get("chats-header", chats.size(),
                configuredChats, disabledChats.size())));
        for (String chatId : chats) {
            sender.sendMessage(Component.text(messages.get("chats-live", chatLabel(chatId))));
        }
        // Dead chats are listed sorted, after the live ones in broadcast order.
        for (String chatId : new TreeSet<>(disabledChats)) {
            sender.sendMessage(Component.text(messages.get("chats-dead", chatLabel(chatId))));
        }
        return true;
    }

    private String moderationWhere() {
        if (moderationChat != null && !moderationChat.isBlank()) {
            return messages.get("moderation-chat", moderationChat);
        }
        // Reports a moderation chat, else linked operators out of all operators, else console
        // only.
        Set<UUID> ops = operatorIds();
        int linked = links.linkedPlayers(ops);
        if (linked > 0) {
            return messages.get("moderation-dm", linked, ops.size());
        }
        return messages.get("moderation-console");
    }

    private boolean testModeration(CommandSender sender) {
        List<String> targets = moderationTargets();
        // On a spoke, the test goes to the hub even without local targets. Elsewhere, no targets
        // means the result goes to the console only.
        if (!isSpoke() && targets.isEmpty()) {
            sender.sendMessage(Component.text(messages.get("moderation-console")));
            return true;
        }
        if (isSpoke()) {
            relayMuted(messages.get("moderation-test-line"));
            sender.sendMessage(Component.text(messages.get("moderation-test-sent-hub")));
            return true;
        }
        Set<UUID> ops = operatorIds();
        // Recipient count is 1 for a moderation chat, else the number of linked operators.
        int recipients = moderationChat != null && !moderationChat.isBlank() ? 1 : links.linkedPlayers(ops);
        relayMuted(messages.get("moderation-test-line"));
        sender.sendMessage(Component.text(messages.get("moderation-test-sent", recipients)));
        return true;
    }

    /** Код привязки: игрок и срок действия. */
    private static final class LinkCode {
        final UUID player;
        final long expiresAt;

        LinkCode(UUID player, long expiresAt) {
            this.player = player;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * 32 characters, with I, O, 0 and 1 left out.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Ten minutes, used for local codes and for codes received from spokes.
     */
    private static final long LINK_CODE_TTL_MS = 10 * 60_000L;
    private static final List<String> PLAYER_SUBCOMMANDS = List.of("off", "on", "link", "unlink", "status");
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("reload", "testmute", "chats", "reason");
}
