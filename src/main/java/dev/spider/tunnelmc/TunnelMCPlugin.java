package dev.spider.tunnelmc;

import dev.spider.tunnelmc.command.TunnelCommand;
import dev.spider.tunnelmc.config.PluginConfig;
import dev.spider.tunnelmc.tunnel.TunnelManager;
import dev.spider.tunnelmc.web.DashboardServer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * TunnelMC — Minecraft tunneling with ngrok and Cloudflare Tunnel.
 *
 * Features:
 *   - Configured tunnels started automatically after a startup delay
 *   - Embedded web dashboard
 *   - First-run auto-expose of the dashboard when no tunnels are configured
 *   - Binary download (/tunnel download ngrok|cloudflared)
 */
public class TunnelMCPlugin extends JavaPlugin {

    /**
     * Set in onEnable and cleared in onDisable, so getInstance() returns null before enable and
     * after disable. Volatile so async tasks see the current value.
     */
    private static volatile TunnelMCPlugin instance;

    private PluginConfig tunnelConfig;
    private TunnelManager tunnelManager;
    private DashboardServer dashboardServer;

    @Override
    public void onEnable() {
        instance = this;

        // Writes the bundled config.yml only when none exists, so user edits survive and
        // getConfig() below reads the user's values.
        saveDefaultConfig();
        tunnelConfig = new PluginConfig(getConfig());

        tunnelManager = new TunnelManager(this);

        // Register /tunnel command
        TunnelCommand cmd = new TunnelCommand(this);
        getCommand("tunnel").setExecutor(cmd);
        getCommand("tunnel").setTabCompleter(cmd);

        // Start embedded dashboard
        if (tunnelConfig.isDashboardEnabled()) {
            dashboardServer = new DashboardServer(this);
            dashboardServer.start();
        }

        // First-run auto-expose: if no tunnels configured yet, auto-setup dashboard tunnel
        if (tunnelConfig.getTunnels().isEmpty()
                && tunnelConfig.isDashboardEnabled()
                && tunnelConfig.isAutoExposeOnFirstRun()) {
            // Runs in parallel with the delayed startup task below, with no ordering between the
            // two.
            getServer().getScheduler().runTaskAsynchronously(this,
                () -> tunnelManager.autoExposeDashboard());
        }

        // Start configured tunnels after startup delay
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // Seconds, converted to milliseconds below (for example, 10 gives 10000 ms). Zero or
            // negative skips the wait. An interrupt ends the wait early and tunnels still start.
            int delay = tunnelConfig.getStartupDelaySeconds();
            if (delay > 0) {
                getLogger().info("[TunnelMC] Waiting " + delay + "s before starting tunnels...");
                try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) {}
            }
            tunnelManager.autoStartTunnels();
        });

        if (tunnelConfig.getDashboardPassword().equals("changeme")) {
            getLogger().warning("========================================");
            getLogger().warning("  TunnelMC dashboard password is 'changeme'");
            getLogger().warning("  Change it in config.yml → dashboard.password");
            getLogger().warning("========================================");
        }

        getLogger().info("TunnelMC v" + getDescription().getVersion() + " enabled!");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that did not get far enough to create these. Tunnels stop
        // before the dashboard.
        if (tunnelManager != null) tunnelManager.stopAll();
        if (dashboardServer != null) dashboardServer.stop();
        instance = null;
        getLogger().info("TunnelMC disabled.");
    }

    /** Reload config from file. Does NOT stop/start tunnels — use /tunnel reload for that. */
    public void reloadTunnelConfig() {
        // Re-read the file first, then hand the fresh FileConfiguration to the existing
        // PluginConfig, so every holder of tunnelConfig sees the new values.
        reloadConfig();
        tunnelConfig.reload(getConfig());
    }

    public static TunnelMCPlugin getInstance()      { return instance; }
    public PluginConfig getTunnelConfig()           { return tunnelConfig; }
    public TunnelManager getTunnelManager()         { return tunnelManager; }
    public DashboardServer getDashboardServer()     { return dashboardServer; }
}
