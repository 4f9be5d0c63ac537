/*
 * Handles the /tunnel command and its tab completion for senders with the admin permission.
 * onCommand checks the permission and then branches on the lower-cased first argument. Lookups and
 * state checks against the TunnelManager run on the calling thread. Start, stop, restart, reload
 * and download work is handed to the Bukkit async scheduler, so the sender sees a "Starting…"
 * style message before that work has finished. Helper methods build § colour-coded rows for URLs
 * and status, and onTabComplete suggests subcommands, tunnel names or providers by
 * case-insensitive prefix.
 */
package dev.spider.tunnelmc.command;

import dev.spider.tunnelmc.TunnelMCPlugin;
import dev.spider.tunnelmc.tunnel.TunnelInstance;
import dev.spider.tunnelmc.tunnel.TunnelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /tunnel command — manage Tunnels from within Minecraft.
 *
 * Subcommands:
 *   start [name]      — start one or all tunnels
 *   stop [name]       — stop one or all tunnels
 *   restart [name]    — restart one or all tunnels
 *   url [name]        — show public URL(s)
 *   status            — show all tunnel status
 *   download <name>   — download ngrok or cloudflared binary
 *   dashboard         — show dashboard port
 *   reload            — reload config.yml
 */
public class TunnelCommand implements CommandExecutor, TabCompleter {

    /**
     * § codes are Minecraft chat formatting: §8 gives dark gray brackets, §b an aqua name, and §r
     * resets, so text appended after PREFIX starts with no colour.
     */
    private static final String PREFIX   = "§8[§bTunnelMC§8] §r";
    private static final String NO_PERM  = PREFIX + "§cYou don't have permission to use this command.";

    /**
     * This permission is checked in both onCommand and onTabComplete, so a sender without it gets
     * no command output beyond NO_PERM and no suggestions.
     */
    private static final String PERM = "tunnelmc.admin";

    private final TunnelMCPlugin plugin;

    public TunnelCommand(TunnelMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; bad input is
     * answered by sendHelp or an error message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERM)) {
            sender.sendMessage(NO_PERM);
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lower-cased. Tunnel names in args[1] go to TunnelManager exactly
        // as typed, so whether name lookup ignores case is up to getTunnel.
        String sub = args[0].toLowerCase();
        TunnelManager mgr = plugin.getTunnelManager();

        switch (sub) {

            case "start" -> {
                if (args.length >= 2) {
                    String name = args[1];
                    TunnelInstance t = mgr.getTunnel(name);
                    if (t == null) {
                        sender.sendMessage(PREFIX + "§cUnknown tunnel: §f" + name);
                        return true;
                    }
                    // Only RUNNING is refused here; a tunnel that is STARTING, STOPPING or FAILED
                    // is still passed to startTunnel.
                    if (t.getState() == TunnelInstance.State.RUNNING) {
                        sender.sendMessage(PREFIX + "§eTunnel §f" + name + " §eis already running.");
                        return true;
                    }
                    sender.sendMessage(PREFIX + "§7Starting tunnel §f" + name + "§7...");
                    // The start runs on a scheduler worker thread so the server thread is not
                    // held. No completion message is sent from this branch, so the outcome has to
                    // be read from status or the console.
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                            () -> mgr.startTunnel(name));
                } else {
                    sender.sendMessage(PREFIX + "§7Starting all tunnels...");
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                            mgr::startAll);
                }
            }

            case "stop" -> {
                if (args.length >= 2) {
                    String name = args[1];
                    TunnelInstance t = mgr.getTunnel(name);
                    if (t == null) {
                        sender.sendMessage(PREFIX + "§cUnknown tunnel: §f" + name);
                        return true;
                    }
                    // Only STOPPED is refused; FAILED, STARTING or STOPPING tunnels are still
                    // passed to stopTunnel.
                    if (t.getState() == TunnelInstance.State.STOPPED) {
                        sender.sendMessage(PREFIX + "§eTunnel §f" + name + " §eis already stopped.");
                        return true;
                    }
                    sender.sendMessage(PREFIX + "§7Stopping tunnel §f" + name + "§7...");
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                            () -> mgr.stopTunnel(name));
                } else {
                    sender.sendMessage(PREFIX + "§7Stopping all tunnels...");
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                            mgr::stopAll);
                }
            }

            case "restart" -> {
                // Unlike start and stop, restart does no state check, so a stopped tunnel goes
                // straight to restartTunnel.
                if (args.length >= 2) {
                    String name = args[1];
                    TunnelInstance t = mgr.getTunnel(name);
                    if (t == null) {
                        sender.sendMessage(PREFIX + "§cUnknown tunnel: §f" + name);
                        return true;
                    }
                    sender.sendMessage(PREFIX + "§7Restarting tunnel §f" + name + "§7...");
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                            () -> mgr.restartTunnel(name));
                } else {
                    sender.sendMessage(PREFIX + "§7Restarting all tunnels...");
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                            mgr::restartAll);
                }
            }

            case "url" -> {
                if (args.length >= 2) {
                    TunnelInstance t = mgr.getTunnel(args[1]);
                    if (t == null) {
                        sender.sendMessage(PREFIX + "§cUnknown tunnel: §f" + args[1]);
                        return true;
                    }
                    sendUrl(sender, t);
                } else {
                    // Without a name, one URL line is sent per tunnel; an empty collection gets a
                    // single notice instead.
                    Collection<TunnelInstance> all = mgr.getAllTunnels();
                    if (all.isEmpty()) {
                        sender.sendMessage(PREFIX + "§eNo tunnels configured.");
                        return true;
                    }
                    for (TunnelInstance t : all) sendUrl(sender, t);
                }
            }

            case "status" -> {
                // The status view shares the empty-collection notice with url, so a table with no
                // rows is never printed.
                Collection<TunnelInstance> all = mgr.getAllTunnels();
                if (all.isEmpty()) {
                    sender.sendMessage(PREFIX + "§eNo tunnels configured.");
                    return true;
                }
                sendStatus(sender, all);
            }

            case "reload" -> {
                sender.sendMessage(PREFIX + "§7Reloading config and tunnels...");
                // The config file is reread before mgr.reload() is called, and "Reload complete"
                // is sent only after both calls return on the worker thread.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    plugin.reloadTunnelConfig();
                    mgr.reload();
                    sender.sendMessage(PREFIX + "§aReload complete.");
                });
            }

            case "download" -> {
                if (args.length < 2) {
                    sender.sendMessage(PREFIX + "§cUsage: /tunnel download <ngrok|cloudflared>");
                    return true;
                }
                // The provider is lower-cased, so "/tunnel download NGROK" picks the ngrok branch.
                String which = args[1].toLowerCase();
                switch (which) {
                    case "ngrok" -> {
                        sender.sendMessage(PREFIX + "§7Downloading ngrok... check console for progress.");
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                            // The boolean from the download call is turned into a success or
                            // failure message to the same sender once the download has returned.
                            boolean ok = mgr.downloadNgrok();
                            sender.sendMessage(ok
                                ? PREFIX + "§angrok downloaded successfully!"
                                : PREFIX + "§cDownload failed — check console.");
                        });
                    }
                    case "cloudflared" -> {
                        sender.sendMessage(PREFIX + "§7Downloading cloudflared... check console for progress.");
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                            boolean ok = mgr.downloadCloudflared();
                            sender.sendMessage(ok
                                ? PREFIX + "§acloudflared downloaded successfully!"
                                : PREFIX + "§cDownload failed — check console.");
                        });
                    }
                    default -> sender.sendMessage(PREFIX + "§cUnknown provider. Use §fngrok§c or §fcloudflared§c.");
                }
            }

            case "dashboard" -> {
                // The plugin creates the dashboard server only when the dashboard was enabled at
                // plugin enable, so null here means it was never started.
                if (plugin.getDashboardServer() == null) {
                    sender.sendMessage(PREFIX + "§cDashboard is not enabled (check config.yml).");
                } else {
                    sender.sendMessage(PREFIX + "§7Dashboard is running on port §f"
                            + plugin.getTunnelConfig().getDashboardPort());
                }
            }

            // An unrecognised subcommand gets the help text rather than an error.
            default -> sendHelp(sender);
        }

        return true;
    }

    // ------------------------------------------------------------------ //
    //  Output helpers
    // ------------------------------------------------------------------ //

    private void sendUrl(CommandSender sender, TunnelInstance t) {
        // A null URL means no public address is known. The row then shows the state in red
        // instead, for example "[mc] localhost:25565 → STARTING".
        String url = t.getPublicUrl();
        if (url == null) {
            sender.sendMessage(PREFIX + "§f[" + t.getName() + "] §7localhost:"
                    + t.getPort() + " §8→ §c" + stateLabel(t.getState()));
        } else {
            sender.sendMessage(PREFIX + "§f[" + t.getName() + "] §7localhost:"
                    + t.getPort() + " §8→ §b" + url);
        }
    }

    /**
     * The §7§m runs of spaces render as gray struck-through lines, which frame the table.
     */
    private void sendStatus(CommandSender sender, Collection<TunnelInstance> tunnels) {
        sender.sendMessage(PREFIX + "§7§m                                        ");
        sender.sendMessage(PREFIX + "§bTunnel Status");
        sender.sendMessage(PREFIX + "§7§m                                        ");
        for (TunnelInstance t : tunnels) {
            String stateStr = stateColored(t.getState());
            // Only the exact provider name "ngrok" gets the blue [ngrok] tag; any other provider
            // name is shown as the orange [cf] tag.
            String provStr  = t.getProviderName().equals("ngrok") ? "§9[ngrok]" : "§6[cf]";
            String urlStr   = t.getPublicUrl() != null ? "§b" + t.getPublicUrl() : "§8N/A";
            // Uptime is appended only for RUNNING tunnels; in every other state the suffix is
            // empty.
            String uptime   = (t.getState() == TunnelInstance.State.RUNNING)
                    ? " §8(§7up " + t.getUptimeString() + "§8)" : "";
            sender.sendMessage("  §f" + t.getName() + "  " + provStr + "  " + stateStr
                    + "  §7:" + t.getPort() + " §8→ " + urlStr + uptime);
        }
        sender.sendMessage(PREFIX + "§7§m                                        ");
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(PREFIX + "§7§m                                        ");
        sender.sendMessage(PREFIX + "§bTunnelMC Commands");
        sender.sendMessage(PREFIX + "§7§m                                        ");
        sender.sendMessage("  §b/tunnel start §8[§7name§8]              §7Start tunnel(s)");
        sender.sendMessage("  §b/tunnel stop §8[§7name§8]               §7Stop tunnel(s)");
        sender.sendMessage("  §b/tunnel restart §8[§7name§8]            §7Restart tunnel(s)");
        sender.sendMessage("  §b/tunnel url §8[§7name§8]                §7Show public URL(s)");
        sender.sendMessage("  §b/tunnel status                    §7Show all tunnel status");
        sender.sendMessage("  §b/tunnel download §8<§7ngrok|cloudflared§8> §7Download binary");
        sender.sendMessage("  §b/tunnel dashboard                 §7Show dashboard info");
        sender.sendMessage("  §b/tunnel reload                    §7Reload config.yml");
        sender.sendMessage(PREFIX + "§7§m                                        ");
    }

    /**
     * This switch expression has no default, so adding a constant to TunnelInstance.State stops
     * compilation here until the new constant is handled.
     */
    private String stateLabel(TunnelInstance.State state) {
        return switch (state) {
            case RUNNING  -> "RUNNING";
            case STARTING -> "STARTING";
            case STOPPING -> "STOPPING";
            case FAILED   -> "FAILED";
            case STOPPED  -> "STOPPED";
        };
    }

    /**
     * Colours follow the state: green for running, yellow for transitional states, red for failed
     * and gray for stopped. It has the same exhaustiveness rule as stateLabel.
     */
    private String stateColored(TunnelInstance.State state) {
        return switch (state) {
            case RUNNING  -> "§aRUNNING";
            case STARTING -> "§eSTARTING";
            case STOPPING -> "§eSTOPPING";
            case FAILED   -> "§cFAILED";
            case STOPPED  -> "§7STOPPED";
        };
    }

    // ------------------------------------------------------------------ //
    //  Tab completion
    // ------------------------------------------------------------------ //

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the permission get no suggestions, which matches the refusal in
        // onCommand.
        if (!sender.hasPermission(PERM)) return Collections.emptyList();

        // The names are copied into a list because filter takes a List.
        List<String> tunnelNames = new ArrayList<>(plugin.getTunnelManager().getTunnelNames());

        // args.length counts the word being typed, even when it is still empty, so 1 means the
        // subcommand is being completed.
        if (args.length == 1) {
            return filter(List.of("start", "stop", "restart", "url", "status", "download", "dashboard", "reload"), args[0]);
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                // Only subcommands that take a tunnel name suggest names. "status", "reload" and
                // "dashboard" take no second argument, so they get nothing.
                case "start", "stop", "restart", "url" -> filter(tunnelNames, args[1]);
                case "download" -> filter(List.of("ngrok", "cloudflared"), args[1]);
                default -> Collections.emptyList();
            };
        }
        // Past the second word there is nothing to complete.
        return Collections.emptyList();
    }

    /**
     * The match is a case-insensitive prefix test. "st" yields start, stop and status, and an
     * empty partial returns every option.
     */
    private List<String> filter(List<String> options, String partial) {
        String lp = partial.toLowerCase();
        return options.stream().filter(s -> s.toLowerCase().startsWith(lp)).collect(Collectors.toList());
    }
}
