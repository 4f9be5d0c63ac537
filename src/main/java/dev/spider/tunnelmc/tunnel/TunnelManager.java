/*
 * Keeps an insertion-ordered registry of tunnel instances built from the plugin's tunnel config,
 * and drives their start, stop, restart, edit and delete. Config entries become ngrok or
 * cloudflared instances through buildInstance. Before a tunnel starts, injectBinary asks the
 * matching downloader for the binary and writes its path into the instance. Each add, edit or
 * delete is written back through persistTunnels, which turns every instance back into a config
 * entry. The map and the ngrok API port set are shared state, mostly touched under a lock on the
 * map, while starts, pauses and downloads largely run outside it and restarts run on their own
 * threads.
 */
package dev.spider.tunnelmc.tunnel;

import dev.spider.tunnelmc.TunnelMCPlugin;
import dev.spider.tunnelmc.config.PluginConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Central registry for all tunnel instances.
 * Manages binary downloads, process lifecycle, and config persistence.
 */
public class TunnelManager {

    private final TunnelMCPlugin plugin;
    /**
     * Both downloaders are created once and reused; every start path in this class asks these same
     * objects for binaries.
     */
    private final NgrokDownloader ngrokDownloader;
    private final CloudflaredDownloader cfDownloader;

    // Ordered map, keyed by lower-cased tunnel name
    private final LinkedHashMap<String, TunnelInstance> tunnels = new LinkedHashMap<>();

    // Track which ngrok API ports are used
    private static final int BASE_NGROK_API_PORT = 4040;
    /**
     * Holds the ngrok API ports handed out by nextApiPort. A port is released when its tunnel is
     * edited or deleted, and the whole set is cleared on reload.
     */
    private final Set<Integer> usedApiPorts = new HashSet<>();

    /**
     * Instances are built from config right away, so queries work before anything starts; nothing
     * is started here.
     */
    public TunnelManager(TunnelMCPlugin plugin) {
        this.plugin = plugin;
        this.ngrokDownloader = new NgrokDownloader(plugin);
        this.cfDownloader = new CloudflaredDownloader(plugin);
        loadTunnels();
    }

    // -----------------------------------------------------------------------
    // Startup
    // -----------------------------------------------------------------------

    /** Downloads binaries and starts all tunnels. */
    public void startAll() {
        // Provider needs come from the config entries. For example, one ngrok entry and no
        // cloudflared entry means only ngrok is downloaded. A failed download is only logged; each
        // tunnel's own injectBinary call later decides whether it starts.
        List<PluginConfig.TunnelEntry> entries = plugin.getTunnelConfig().getTunnels();
        boolean needsNgrok = entries.stream().anyMatch(e -> e.provider == PluginConfig.Provider.NGROK);
        boolean needsCf = entries.stream().anyMatch(e -> e.provider == PluginConfig.Provider.CLOUDFLARED);

        // Download binaries before starting any tunnels
        if (needsNgrok && !ngrokDownloader.ensureNgrokInstalled()) {
            plugin.getLogger().severe("[TunnelMC] ngrok binary unavailable — ngrok tunnels will not start.");
        }
        if (needsCf && !cfDownloader.ensureInstalled()) {
            plugin.getLogger().severe("[TunnelMC] cloudflared binary unavailable — cloudflared tunnels will not start.");
        }

        // Every tunnel is started, whatever its autostart flag. The starts run on a copy, outside
        // the lock, so downloads and pauses don't hold up other tunnel operations.
        startTunnelSubset(getAllTunnels(), false);
    }

    /** Start tunnels flagged for autostart, or all of them if autostart is enabled globally. */
    public void autoStartTunnels() {
        // If the global flag is true, every tunnel is picked whatever its own flag. The pick is
        // copied under the lock and started outside it, so the pauses between starts don't block
        // other calls.
        boolean global = plugin.getTunnelConfig().isAutoStart();
        List<TunnelInstance> toStart;
        synchronized(tunnels) {
            toStart = tunnels.values().stream()
                    .filter(t -> global || t.isAutoStart())
                    .toList();
        }
        // An empty pick returns before any download is attempted.
        if (toStart.isEmpty()) return;
        startTunnelSubset(toStart, true);
    }

    /**
     * Needed binaries are ensured once up front, then the tunnels start in order. logSkips only
     * adds a warning per skipped tunnel, since injectBinary already logs a severe message.
     */
    private void startTunnelSubset(Collection<TunnelInstance> subset, boolean logSkips) {
        boolean needsNgrok = subset.stream()
                .anyMatch(t -> t instanceof NgrokTunnelInstance);
        boolean needsCf = subset.stream()
                .anyMatch(t -> t instanceof CloudflaredTunnelInstance);

        // Download binaries before starting
        if (needsNgrok && !ngrokDownloader.ensureNgrokInstalled()) {
            plugin.getLogger().severe("[TunnelMC] ngrok binary unavailable — ngrok tunnels will not start.");
        }
        if (needsCf && !cfDownloader.ensureInstalled()) {
            plugin.getLogger().severe("[TunnelMC] cloudflared binary unavailable — cloudflared tunnels will not start.");
        }

        for (TunnelInstance t : subset) {
            if (!injectBinary(t)) {
                if (logSkips) plugin.getLogger().warning("[TunnelMC] Skipping tunnel '" + t.getName() + "' — binary not available.");
                continue;
            }
            t.start();
            // Pauses 500 ms after each start, so four tunnels hold this thread for at least two
            // seconds. An interrupt only cuts the current pause short.
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        }
    }

    /** Stop all running tunnels. */
    public void stopAll() {
        // Only RUNNING or STARTING tunnels are stopped, and stop is called while the map lock is
        // held.
        synchronized(tunnels) {
            for (TunnelInstance t : tunnels.values()) {
                if (t.getState() == TunnelInstance.State.RUNNING || t.getState() == TunnelInstance.State.STARTING) {
                    t.stop();
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Per-tunnel lifecycle
    // -----------------------------------------------------------------------

    public boolean startTunnel(String name) {
        // Returns false for an unknown name or a missing binary. Otherwise it starts on the
        // caller's thread without checking the current state.
        TunnelInstance t = getTunnel(name);
        if (t == null) return false;
        if (!injectBinary(t)) return false;
        t.start();
        return true;
    }

    public boolean stopTunnel(String name) {
        TunnelInstance t = getTunnel(name);
        if (t == null) return false;
        // Unlike stopAll, this calls stop whatever the tunnel's state.
        t.stop();
        return true;
    }

    public boolean restartTunnel(String name) {
        TunnelInstance t = getTunnel(name);
        if (t == null) return false;
        // The restart runs on a new thread, so true means only that the name was found, not that
        // the restart worked. A 1 s pause separates stop and start.
        new Thread(() -> {
            t.stop();
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            if (injectBinary(t)) t.start();
        }, "TunnelMC-Restart-" + name).start();
        return true;
    }

    public void restartAll() {
        // Runs stopAll, pauses 1.5 s, then runs startAll, which starts every tunnel regardless of
        // autostart flags.
        new Thread(() -> {
            stopAll();
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            startAll();
        }, "TunnelMC-RestartAll").start();
    }

    // -----------------------------------------------------------------------
    // CRUD (config persistence)
    // -----------------------------------------------------------------------

    public boolean addTunnel(PluginConfig.TunnelEntry entry) {
        synchronized(tunnels) {
            // Names are unique ignoring case: adding "Survival" while "survival" exists returns
            // false and leaves the config untouched.
            if (tunnels.containsKey(entry.name.toLowerCase())) return false;
            tunnels.put(entry.name.toLowerCase(), buildInstance(entry));
        }
        // The config is saved outside the lock. The new tunnel is then looked up by name and
        // started on the caller's thread.
        persistTunnels();
        TunnelInstance t = getTunnel(entry.name);
        if (injectBinary(t)) t.start();
        return true;
    }

    public boolean editTunnel(String oldName, PluginConfig.TunnelEntry newEntry) {
        boolean wasRunning;
        TunnelInstance newT;
        synchronized(tunnels) {
            TunnelInstance old = tunnels.get(oldName.toLowerCase());
            if (old == null) return false;
            // As in addTunnel, a name held by another tunnel returns false and changes nothing.
            if (!newEntry.name.equalsIgnoreCase(oldName) && tunnels.containsKey(newEntry.name.toLowerCase()))
                return false;

            // The state is read before stop, so the replacement is restarted only if the old
            // tunnel was live.
            wasRunning = old.getState() == TunnelInstance.State.RUNNING
                    || old.getState() == TunnelInstance.State.STARTING;
            old.stop();

            // Reclaim ngrok API port
            if (old instanceof NgrokTunnelInstance ni) usedApiPorts.remove(ni.getApiPort());

            // The old API port is released before this call, so the new ngrok instance gets the
            // lowest free port, which may be that same port.
            newT = buildInstance(newEntry);
            // Remove-then-put moves the edited tunnel to the end of the insertion order, even when
            // the name is unchanged, and persistTunnels writes that order.
            tunnels.remove(oldName.toLowerCase());
            tunnels.put(newEntry.name.toLowerCase(), newT);
        }
        persistTunnels();

        if (wasRunning) {
            // The new instance starts 800 ms after the old one stopped, on a separate thread, so
            // editTunnel returns without waiting.
            new Thread(() -> {
                try { Thread.sleep(800); } catch (InterruptedException ignored) {}
                if (injectBinary(newT)) newT.start();
            }, "TunnelMC-EditRestart-" + newEntry.name).start();
        }
        return true;
    }

    public boolean deleteTunnel(String name) {
        synchronized(tunnels) {
            // Removal, stop and port release all happen under one lock, so no other locked call
            // sees a half-removed tunnel.
            TunnelInstance t = tunnels.remove(name.toLowerCase());
            if (t == null) return false;
            if (t.getState() == TunnelInstance.State.RUNNING || t.getState() == TunnelInstance.State.STARTING) {
                t.stop();
            }
            if (t instanceof NgrokTunnelInstance ni) usedApiPorts.remove(ni.getApiPort());
        }
        persistTunnels();
        return true;
    }

    /** Reload tunnels from config: stop all, re-parse, start auto-start tunnels. */
    public void reload() {
        // Stops everything and waits 1 s. It then rebuilds the map and port set from config under
        // the lock, so ports start again from 4040. Only autostart tunnels restart, and nothing is
        // persisted.
        stopAll();
        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
        synchronized(tunnels) {
            tunnels.clear();
            usedApiPorts.clear();
            loadTunnels();
        }
        autoStartTunnels();
    }

    // -----------------------------------------------------------------------
    // Binary management helpers
    // -----------------------------------------------------------------------

    public boolean downloadNgrok() {
        // Both download helpers forward to the downloaders' ensure calls and return their result.
        return ngrokDownloader.ensureNgrokInstalled();
    }

    public boolean downloadCloudflared() {
        return cfDownloader.ensureInstalled();
    }

    public boolean isNgrokInstalled() {
        String path = ngrokDownloader.getNgrokBinary();
        // Counts as installed when the downloader reports a path and a file exists there. No
        // download is attempted.
        return path != null && new File(path).exists();
    }

    public boolean isCloudflaredInstalled() {
        String path = cfDownloader.getBinary();
        return path != null && new File(path).exists();
    }

    // -----------------------------------------------------------------------
    // Queries
    // -----------------------------------------------------------------------

    public TunnelInstance getTunnel(String name) {
        synchronized(tunnels) {
            // The name is lower-cased to match how keys are stored.
            return tunnels.get(name.toLowerCase());
        }
    }

    public Collection<TunnelInstance> getAllTunnels() {
        synchronized(tunnels) {
            // Returns a copy, so callers can iterate and start tunnels without holding the lock.
            return new ArrayList<>(tunnels.values());
        }
    }

    public Set<String> getTunnelNames() {
        synchronized(tunnels) {
            // Returns a copy of the stored lower-cased keys in registry order, not the names as
            // typed.
            return new LinkedHashSet<>(tunnels.keySet());
        }
    }

    // -----------------------------------------------------------------------
    // Internal
    // -----------------------------------------------------------------------

    private void loadTunnels() {
        // Takes no lock itself: reload calls it under the lock, and the constructor calls it
        // before the object is shared. A config name repeated in any case replaces the earlier
        // instance in its original position, and the logged count is taken after that.
        for (PluginConfig.TunnelEntry entry : plugin.getTunnelConfig().getTunnels()) {
            tunnels.put(entry.name.toLowerCase(), buildInstance(entry));
        }
        plugin.getLogger().info("[TunnelMC] Loaded " + tunnels.size() + " tunnel(s) from config.");
    }

    private TunnelInstance buildInstance(PluginConfig.TunnelEntry entry) {
        TunnelInstance inst;
        // Any provider other than NGROK becomes a cloudflared instance.
        if (entry.provider == PluginConfig.Provider.NGROK) {
            // A blank authtoken only logs a warning; the instance is still built and registered.
            if (entry.authtoken.isBlank()) {
                plugin.getLogger().warning("[TunnelMC] Tunnel '" + entry.name
                        + "': ngrok v3 requires an authtoken. Set one per-tunnel or the tunnel will fail to start.");
            }
            // nextApiPort reserves a port here, so each ngrok instance claims one as soon as it is
            // built, even if it never starts.
            inst = new NgrokTunnelInstance(plugin, entry.name, entry.port,
                    entry.protocol, entry.authtoken, entry.region, "",
                    nextApiPort());
        } else {
            if (entry.cfToken.isBlank() && !entry.hostname.isBlank()) {
                plugin.getLogger().warning("[TunnelMC] Tunnel '" + entry.name
                        + "': hostname is ignored for cloudflared quick tunnels (no token set).");
            }
            // The empty binary argument is filled later by injectBinary through cfBinary.
            inst = new CloudflaredTunnelInstance(plugin, entry.name, entry.port,
                    "", entry.cfToken, entry.hostname);
        }
        inst.setAutoStart(entry.autoStart);
        return inst;
    }

    /** Inject downloaded binary paths into tunnel instances before starting. */
    private boolean injectBinary(TunnelInstance t) {
        // Ensures the binary on every call and overwrites the instance's path field. Any other
        // subclass returns false and so is never started by this class.
        if (t instanceof NgrokTunnelInstance ni) {
            if (!ngrokDownloader.ensureNgrokInstalled()) {
                plugin.getLogger().severe("[TunnelMC] ngrok binary not available for: " + t.getName());
                return false;
            }
            ni.ngrokBinary = ngrokDownloader.getNgrokBinary();
            return true;
        }
        if (t instanceof CloudflaredTunnelInstance ci) {
            if (!cfDownloader.ensureInstalled()) {
                plugin.getLogger().severe("[TunnelMC] cloudflared binary not available for: " + t.getName());
                return false;
            }
            ci.cfBinary = cfDownloader.getBinary();
            return true;
        }
        return false;
    }

    private int nextApiPort() {
        // Scans upward from 4040 for the first port not in the set. With 4040 and 4042 taken, it
        // returns 4041. Ports are checked only against this set, not against the system.
        int port = BASE_NGROK_API_PORT;
        while (usedApiPorts.contains(port)) port++;
        usedApiPorts.add(port);
        return port;
    }

    private void persistTunnels() {
        // The instances are copied into entries under the lock; writing and saving happen outside
        // it, in the map's order.
        List<PluginConfig.TunnelEntry> entries = new ArrayList<>();
        synchronized(tunnels) {
            for (TunnelInstance t : tunnels.values()) {
                entries.add(toEntry(t));
            }
        }
        plugin.getTunnelConfig().writeTunnels(entries);
        plugin.saveConfig();
    }

    private PluginConfig.TunnelEntry toEntry(TunnelInstance t) {
        if (t instanceof NgrokTunnelInstance ni) {
            // Cloudflared token and hostname are saved empty for ngrok entries.
            return new PluginConfig.TunnelEntry(
                    ni.getName(), ni.getPort(), PluginConfig.Provider.NGROK,
                    ni.getProtocol(), ni.getAuthtoken(), ni.getRegion(), "", "",
                    t.isAutoStart());
        }
        if (t instanceof CloudflaredTunnelInstance ci) {
            // Cloudflared entries are saved with protocol "http" and the config's default region,
            // because the instance carries neither value.
            return new PluginConfig.TunnelEntry(
                    ci.getName(), ci.getPort(), PluginConfig.Provider.CLOUDFLARED, "http",
                    "", plugin.getTunnelConfig().getDefaultRegion(), ci.getCfToken(), ci.getHostname(),
                    t.isAutoStart());
        }
        // Reached only for a subclass other than the two handled above.
        throw new IllegalArgumentException("Unknown tunnel type: " + t.getClass().getSimpleName());
    }

    public void autoExposeDashboard() {
        plugin.getLogger().info("[TunnelMC] No tunnels configured. Auto-exposing dashboard via cloudflared quick tunnel...");
        if (!cfDownloader.ensureInstalled()) {
            plugin.getLogger().severe("[TunnelMC] Auto-expose failed: could not download cloudflared.");
            return;
        }
        int dashPort = plugin.getTunnelConfig().getDashboardPort();
        // Builds a quick tunnel on the dashboard port with no token or hostname. The binary path
        // is passed directly instead of through injectBinary.
        CloudflaredTunnelInstance autoTunnel = new CloudflaredTunnelInstance(
                plugin, "auto-dashboard", dashPort, cfDownloader.getBinary(), "", "");
        autoTunnel.setAutoStart(true);
        
        synchronized(tunnels) {
            // The tunnel is registered but not persisted, so it lasts until reload clears the map.
            // A put replaces any tunnel already stored under this key.
            tunnels.put("auto-dashboard", autoTunnel);
        }
        // Starts on the caller's thread, outside the lock.
        autoTunnel.start();
    }
}
