/*
 * Listens to Bukkit server events and turns each one into a line that the plugin relays. Each
 * handler first checks the config flag events.<name>, which is on unless set false, and formats
 * its line from events.<name>-format or a built-in fallback. Broadcasts and console or RCON /say
 * lines share a last-text memory, so the same line arriving twice within 3 seconds is relayed
 * once. Every console and RCON command is also passed to noteStopCommand.
 */
package world.losos.tgrelay;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;

public final class McEvents implements Listener {

    private final TgRelay plugin;

    /** The same server line repeated within a few seconds is relayed only once. */
    private String lastBroadcast = "";
    /**
     * lastBroadcast and lastBroadcastAt are shared by onBroadcast and relayServerMessage, so the
     * same text that arrives both ways is deduplicated.
     */
    private long lastBroadcastAt;

    McEvents(TgRelay plugin) {
        this.plugin = plugin;
    }

    /**
     * Chat is forwarded separately, with the player.
     * Server-authored lines come from BroadcastMessageEvent and from /say in the console or RCON.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!enabled("chat")) {
            return;
        }
        // The chat component is flattened to plain text, which drops colours and click or hover
        // data.
        String text = PlainTextComponentSerializer.plainText()
                .serialize(event.message());
        plugin.relayChat(event.getPlayer(), text);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroadcast(BroadcastMessageEvent event) {
        if (!enabled("broadcast")) {
            return;
        }
        String legacy = event.getMessage();
        if (legacy == null) {
            return;
        }
        // Strips legacy § colour (0-9, a-f), format (k-o) and reset (r) codes in either case, so
        // "§aHello §lworld" becomes "Hello world".
        String text = legacy.replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
        if (text.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // A repeat at 2 s is dropped, while the same text at 3 s or later is relayed again.
        if (text.equals(lastBroadcast) && now - lastBroadcastAt < 3_000L) {
            return;
        }
        lastBroadcast = text;
        lastBroadcastAt = now;

        // Only %message% is filled in here; %server% is passed through to relayBroadcast
        // unchanged.
        plugin.relayBroadcast(template("broadcast", "[%server%] %message%").replace("%message%", text));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        // Every console command goes to noteStopCommand, tagged with its source label, before the
        // say check.
        plugin.noteStopCommand(event.getCommand(), "console");
        relaySay(event.getCommand());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRemoteCommand(RemoteServerCommandEvent event) {
        plugin.noteStopCommand(event.getCommand(), "RCON");
        relaySay(event.getCommand());
    }

    private void relaySay(String command) {
        if (command == null) {
            return;
        }
        String line = command.trim();
        // The "say " prefix is matched case-insensitively, and at least one character must follow
        // it, so "SAY hi" relays "hi" and a bare "say" relays nothing.
        if (line.length() >= 5 && line.regionMatches(true, 0, "say ", 0, 4)) {
            relayServerMessage(line.substring(4));
        }
    }

    private void relayServerMessage(String message) {
        if (!enabled("broadcast")) {
            return;
        }
        if (message == null) {
            return;
        }
        // Uses the same stripping and 3-second deduplication as onBroadcast.
        String text = message.replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
        if (text.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (text.equals(lastBroadcast) && now - lastBroadcastAt < 3_000L) {
            return;
        }
        lastBroadcast = text;
        lastBroadcastAt = now;
        plugin.relayBroadcast(template("broadcast", "[%server%] %message%").replace("%message%", text));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Runs before the join flag is checked, so pending items are flushed and the avatar is
        // prefetched even when join lines are off.
        plugin.flushPending();
        plugin.prefetchAvatar(event.getPlayer().getName());
        if (!enabled("join")) {
            return;
        }
        plugin.relayEvent(
                event.getPlayer(),
                template("join", "%player% joined the game")
                        .replace("%player%", event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!enabled("quit")) {
            return;
        }
        plugin.relayEvent(
                event.getPlayer(),
                template("quit", "%player% left the game")
                        .replace("%player%", event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!enabled("death")) {
            return;
        }
        // Without a death message, the line falls back to "<name> died".
        String message = event.deathMessage() == null
                ? event.getEntity().getName() + " died"
                : PlainTextComponentSerializer.plainText().serialize(event.deathMessage());
        plugin.relayEvent(event.getEntity(), template("death", "%message%").replace("%message%", message));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        if (!enabled("advancement")) {
            return;
        }
        // Recipe unlocks count as advancements too; they are not relayed.
        String key = event.getAdvancement().getKey().getKey();
        if (key.startsWith("recipes/")) {
            return;
        }
        plugin.relayEvent(
                event.getPlayer(),
                template("advancement", "%player% has made the advancement %advancement%")
                        .replace("%player%", event.getPlayer().getName())
                        .replace("%advancement%", key));
    }

    private boolean enabled(String event) {
        // A missing key reads as true, so every event is relayed unless it is turned off.
        return plugin.getConfig().getBoolean("events." + event, true);
    }

    private String template(String event, String fallback) {
        // The format is read from the config again for each event.
        return plugin.getConfig().getString("events." + event + "-format", fallback);
    }
}
