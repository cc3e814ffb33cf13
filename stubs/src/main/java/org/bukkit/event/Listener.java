/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.event;

public interface Listener {
}
