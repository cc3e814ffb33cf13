/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task on the server main thread. */
    void runTask(JavaPlugin plugin, Runnable task);

    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
