// Stand-in for the Bukkit server API: only what TunnelMC and the stand-in server call. Not the real Bukkit.
package org.bukkit.command;

/** A command declared in a plugin.yml, run through the executor its plug-in registers. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor)       { this.executor = executor; }
    public CommandExecutor getExecutor()                    { return executor; }
    public void setTabCompleter(TabCompleter tabCompleter)  { this.tabCompleter = tabCompleter; }
    public TabCompleter getTabCompleter()                   { return tabCompleter; }
}
