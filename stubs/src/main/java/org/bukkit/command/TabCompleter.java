// Stand-in for the Bukkit server API: only what TunnelMC and the stand-in server call. Not the real Bukkit.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
