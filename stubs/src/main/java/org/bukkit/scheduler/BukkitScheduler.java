// Stand-in for the Bukkit server API: only what TunnelMC and the stand-in server call. Not the real Bukkit.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the server's main thread, the one that runs console commands. */
    void runTask(Plugin plugin, Runnable task);

    /** Runs the task on another thread. */
    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
