/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    Set<OfflinePlayer> getOperators();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
