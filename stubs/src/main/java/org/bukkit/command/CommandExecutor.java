// Stand-in for the Bukkit server API: only what TunnelMC and the stand-in server call. Not the real Bukkit.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
