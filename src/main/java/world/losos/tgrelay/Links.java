/*
 * Keeps a map from Telegram account id to player UUID and stores it as one "id uuid" line per
 * entry. open sets the file and loads it, and each put or removePlayer rewrites the whole file at
 * once. load only adds to the map: it never clears it, and later lines overwrite earlier ones for
 * the same id. Lookups run both ways, from an account to its player and from a set of players to
 * their accounts.
 */
package world.losos.tgrelay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which Telegram accounts are linked to which player UUIDs, kept in a text file.
 */
final class Links {

    /**
     * One player per Telegram id, but a player may have several ids.
     */
    private final Map<String, UUID> byTelegram = new ConcurrentHashMap<>();
    private Path file;

    /** Loads {@code file} and starts saving back to it. Safe if the file does not exist yet. */
    void open(Path path) {
        this.file = path;
        load();
    }

    void load() {
        // With no file, or no regular file at the path, the map is left as it is.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Splits on runs of whitespace. Columns after the second are ignored, and lines
                // with fewer than two columns are skipped.
                String[] parts = trimmed.split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                try {
                    byTelegram.put(parts[0], UUID.fromString(parts[1]));
                } catch (IllegalArgumentException broken) {
                    // One bad line must not lose the rest.
                }
            }
        } catch (IOException e) {
            TgRelay.log("не смог прочитать linked.txt: " + e);
        }
    }

    void save() {
        if (file == null) {
            return;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Sorted, so the file reads the same regardless of insertion order.
            Map<String, String> sorted = new TreeMap<>();
            // Ids are sorted as strings, not numbers, so "100" is written before "99".
            byTelegram.forEach((telegram, player) -> sorted.put(telegram, player.toString()));
            List<String> lines = new ArrayList<>();
            sorted.forEach((telegram, uuid) -> lines.add(telegram + " " + uuid));
            // With the default options the file is created if missing and truncated before
            // writing.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            TgRelay.log("не смог записать linked.txt: " + e);
        }
    }

    /**
     * Replaces any earlier player for this id and rewrites the file on the calling thread.
     */
    void put(String telegramId, UUID player) {
        byTelegram.put(telegramId, player);
        save();
    }

    void removePlayer(UUID player) {
        // Removes every Telegram id linked to this player, then saves.
        byTelegram.values().removeIf(player::equals);
        save();
    }

    UUID playerOf(String telegramId) {
        return telegramId == null ? null : byTelegram.get(telegramId);
    }

    /** Telegram accounts that are linked to any player from {@code players}. */
    List<String> telegramIdsOf(Collection<UUID> players) {
        List<String> out = new ArrayList<>();
        byTelegram.forEach((telegram, player) -> {
            if (players.contains(player)) {
                out.add(telegram);
            }
        });
        return out;
    }

    /** How many of {@code players} have a linked Telegram account. */
    int linkedPlayers(Collection<UUID> players) {
        // The break counts each player at most once, even with several linked ids. A player listed
        // twice in the input is counted twice.
        int count = 0;
        for (UUID player : players) {
            for (UUID candidate : byTelegram.values()) {
                if (candidate.equals(player)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    Map<String, UUID> snapshot() {
        // An independent copy: later changes to the links do not show up in it.
        return new LinkedHashMap<>(byTelegram);
    }

    int size() {
        return byTelegram.size();
    }

    static String normalise(String code) {
        // Locale.ROOT keeps upper-casing independent of the default locale. A null code becomes an
        // empty string.
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }
}
