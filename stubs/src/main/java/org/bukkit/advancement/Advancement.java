/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();
}
