/*
 * Loads message templates for one language from YAML and fills the gaps from English. A file in
 * the plugin data folder's lang directory is checked before the bundled resource. The constructor
 * loads the configured language with priority, then English without it, so English keys appear
 * only where the chosen file lacks them.
 */
package world.losos.tgrelay;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** Языковые шаблоны из lang/*.yml с резервной загрузкой из ресурсов плагина. */
final class Messages {
    private final Map<String, String> values = new HashMap<>();

    Messages(TgRelay plugin, String configuredLanguage) {
        // Null or blank falls back to "en"; otherwise, for example, " RU " becomes "ru".
        String language = configuredLanguage == null || configuredLanguage.isBlank()
                ? "en" : configuredLanguage.trim().toLowerCase();
        load(plugin, language, true);
        if (!"en".equals(language)) {
            load(plugin, "en", false); // английский заполняет только отсутствующие строки
        }
    }

    String language() {
        return values.getOrDefault("_language", "?");
    }

    private void load(TgRelay plugin, String language, boolean highestPriority) {
        YamlConfiguration yaml = read(plugin, language);
        if (yaml == null) {
            if (highestPriority) {
                plugin.getLogger().warning("No language file for '" + language + "', using English");
            }
            return;
        }
        // "_language" shares the map with the templates and records which file actually loaded; if
        // the chosen file is missing, the English pass sets it to "en".
        if (highestPriority) {
            values.put("_language", language);
        } else {
            values.putIfAbsent("_language", language);
        }
        // Only top-level keys are read, so nested sections are not walked.
        for (String key : yaml.getKeys(false)) {
            String value = yaml.getString(key, "");
            if (highestPriority) {
                values.put(key, value);
            } else {
                values.putIfAbsent(key, value);
            }
        }
    }

    private YamlConfiguration read(TgRelay plugin, String language) {
        // A file in the data folder overrides the bundled resource of the same name.
        File local = new File(plugin.getDataFolder(), "lang" + File.separator + language + ".yml");
        if (local.isFile()) {
            return YamlConfiguration.loadConfiguration(local);
        }
        // The try-with-resources closes the resource stream once parsing is done.
        try (InputStream stream = plugin.getResource("lang/" + language + ".yml")) {
            if (stream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read lang/" + language + ".yml: " + e);
            return null;
        }
    }

    /** Подставляет аргументы по позиции в шаблоне вида %s. */
    String get(String key, Object... args) {
        String pattern = values.get(key);
        if (pattern == null) {
            return key; // отсутствующий ключ виден сразу, а не пропадает
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            // For example, "Online: %s" with 3 gives "Online: 3"; a mismatched format or argument
            // makes the catch return the raw template instead.
            return String.format(pattern, args);
        } catch (Exception e) {
            return pattern;
        }
    }
}
