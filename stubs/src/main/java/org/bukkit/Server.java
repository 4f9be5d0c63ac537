// Stand-in for the Bukkit server API: only what TunnelMC and the stand-in server call. Not the real Bukkit.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** Holds every permission; prints what it is sent. */
    CommandSender getConsoleSender();

    PluginManager getPluginManager();
}
