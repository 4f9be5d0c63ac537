/*
 * Runs one tunnel process and its recovery. start() and stop() change state under the instance
 * lock, and start() runs launch() on a daemon thread; a subclass's launch calls onTunnelReady once
 * a public URL is known, which marks the tunnel RUNNING, starts a health check and sends notices.
 * Failures reported by launch or the health check go to handleFailure, which may relaunch after a
 * delay unless too many crashes fell inside the configured window. The launch, health and restart
 * threads read and write the fields outside the lock, and use manualStop and startCount to see
 * that a stop or a newer start has overtaken them.
 */
package dev.spider.tunnelmc.tunnel;

import dev.spider.tunnelmc.TunnelMCPlugin;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.Plugin;

/**
 * Base class for a single tunnel instance.
 */
public abstract class TunnelInstance {

    /**
     * STARTING covers both a fresh start and the delay before an auto-restart, which handleFailure
     * sets.
     */
    public enum State {
        STOPPED, STARTING, RUNNING, STOPPING, FAILED
    }

    protected final TunnelMCPlugin plugin;
    protected final String name;
    protected final int port;

    /**
     * Volatile because the launch, health-check and restart threads read and write it without
     * holding the instance lock.
     */
    protected volatile State state = State.STOPPED;
    protected volatile Process process;
    protected volatile String publicUrl = null;
    protected volatile long startTime = -1L;
    protected volatile int totalRestarts = 0;
    protected boolean autoStart = false;

    protected final AtomicBoolean manualStop = new AtomicBoolean(false);
    /**
     * Raised by every start(). A pending auto-restart relaunches only if no start came after the
     * failure that scheduled it, since that start has launched the tunnel already.
     */
    protected volatile int startCount = 0;
    /**
     * Failure timestamps, oldest first, guarded by their own monitor; start() clears them, so a
     * manual start resets the crash-loop count while auto-restarts keep it.
     */
    protected final ArrayDeque<Long> crashTimes = new ArrayDeque<>();

    protected TunnelInstance(TunnelMCPlugin plugin, String name, int port) {
        this.plugin = plugin;
        this.name = name;
        this.port = port;
    }

    // ------------------------------------------------------------------ //
    // Lifecycle (public API)
    // ------------------------------------------------------------------ //

    public synchronized boolean start() {
        // STARTING is also set while an auto-restart is pending, so a start is refused during that
        // delay; STOPPED and FAILED both allow a start.
        if (state == State.RUNNING || state == State.STARTING) {
            log("Tunnel is already " + (state == State.RUNNING ? "running." : "starting."));
            return false;
        }
        manualStop.set(false);
        // Any auto-restart thread still sleeping sees the changed count and skips its own launch.
        startCount++;
        state = State.STARTING;
        publicUrl = null;
        synchronized (crashTimes) {
            crashTimes.clear();
        }
        Thread t = new Thread(this::launch, "TunnelMC-" + name);
        t.setDaemon(true);
        t.start();
        return true;
    }

    public synchronized void stop() {
        if (state == State.STOPPED || state == State.STOPPING) {
            log("Tunnel is already stopped.");
            return;
        }
        // Set before the process is destroyed so a launch thread returning from waitFor sees a
        // manual stop and does not treat the exit as a failure.
        manualStop.set(true);
        state = State.STOPPING;
        publicUrl = null;
        if (process != null && process.isAlive()) {
            process.destroy();
            try {
                // Gives the process up to five seconds to exit after the normal destroy request
                // before killing it forcibly.
                if (!process.waitFor(5, TimeUnit.SECONDS))
                    process.destroyForcibly();
            } catch (InterruptedException ignored) {
                process.destroyForcibly();
            }
        }
        state = State.STOPPED;
        startTime = -1L;
        log("Tunnel stopped.");
    }

    // ------------------------------------------------------------------ //
    // Template methods — subclasses implement launch()
    // ------------------------------------------------------------------ //

    /** Called on a background thread to start and supervise the tunnel process. */
    protected abstract void launch();

    // ------------------------------------------------------------------ //
    // Shared helpers
    // ------------------------------------------------------------------ //

    /** Called once the public URL is confirmed. */
    protected void onTunnelReady(String url) {
        // The check and the set share the lock, so when several threads report a URL only the
        // first proceeds; later calls return before starting a second health check or repeating
        // notices.
        synchronized (this) {
            if (this.publicUrl != null) return; // guard against duplicate notifications
            this.publicUrl = url;
        }
        this.state = State.RUNNING;
        log("Tunnel READY → " + url + "  (localhost:" + port + " → " + url + ")");

        startHealthCheck();

        if (plugin.getTunnelConfig().isNotifyOps()) {
            String msg = "§a[TunnelMC] §f[" + name + "] §7localhost:" + port + " §f→ §b" + url;
            // The player list is read and messaged on the server's main thread through the
            // scheduler, since this method runs on a background thread.
            plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("tunnelmc.admin"))
                    .forEach(p -> p.sendMessage(msg))
            );
            plugin.getServer().getConsoleSender().sendMessage(msg);
        }

        if (plugin.getTunnelConfig().isNodeRunnerIntegrationEnabled())
            checkNodeRunnerSuggestion(url);

        if (plugin.getTunnelConfig().isPyRunnerIntegrationEnabled())
            checkPyRunnerSuggestion(url);
    }

    /**
     * The base check only tests process liveness. It ends once its process has been replaced, so
     * a stop and start or an auto-restart leaves a single check running.
     */
    protected void startHealthCheck() {
        int intervalSec = plugin.getTunnelConfig().getHealthCheckIntervalSeconds();
        if (intervalSec <= 0) return;

        // The process is captured now so the loop can tell when a relaunch has replaced it and end
        // instead of checking the new one.
        Process watched = process;
        Thread health = new Thread(() -> {
            while (!manualStop.get() && state == State.RUNNING) {
                try {
                    Thread.sleep(intervalSec * 1000L);
                    // State is checked again after the sleep because a stop, failure or relaunch
                    // may have happened during it.
                    if (manualStop.get() || state != State.RUNNING || process != watched) break;
                    if (process == null || !process.isAlive()) {
                        if (!manualStop.get()) {
                            log("[WARN] Health check: process is no longer alive.");
                            state = State.FAILED;
                            publicUrl = null;
                            handleFailure();
                        }
                        break;
                    }
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }, "TunnelMC-health-" + name);
        health.setDaemon(true);
        health.start();
    }

    /** Handle a tunnel failure, restarting it if auto-restart and the crash-loop limit allow. */
    protected void handleFailure() {
        final int starts;
        synchronized (this) {
            // A manual stop or a STOPPED state means the exit was expected, so no restart is
            // scheduled.
            if (manualStop.get() || state == State.STOPPED) return;
            if (!plugin.getTunnelConfig().isAutoRestart()) {
                state = State.STOPPED;
                return;
            }
            long now = System.currentTimeMillis();
            int windowMs = plugin.getTunnelConfig().getCrashWindowSeconds() * 1000;
            int maxRestarts = plugin.getTunnelConfig().getMaxRestarts();
            synchronized (crashTimes) {
                crashTimes.addLast(now);
                // Drops timestamps older than the window, then counts what remains. With a
                // 60-second window and maxRestarts 3, failures at 0, 20 and 50 s leave three
                // entries and stop the tunnel; if the third came at 70 s, the 0 s entry is
                // dropped, two remain and a restart is scheduled.
                while (!crashTimes.isEmpty() && now - crashTimes.peekFirst() > windowMs)
                    crashTimes.pollFirst();
                // A maxRestarts of zero or less disables the crash-loop limit.
                if (maxRestarts > 0 && crashTimes.size() >= maxRestarts) {
                    state = State.STOPPED;
                    log("[ERROR] Crash loop detected! "
                        + crashTimes.size() + " failures in " + plugin.getTunnelConfig().getCrashWindowSeconds()
                        + "s. Auto-restart disabled. Use /tunnel start " + name + " to retry.");
                    return;
                }
            }
            int delay = plugin.getTunnelConfig().getRestartDelaySeconds();
            totalRestarts++;
            log("Restarting tunnel in " + delay + "s... (restart #" + totalRestarts + ")");
            state = State.STARTING;
            // The start count is captured inside the lock so the restart thread can detect any
            // start() made after this failure.
            starts = startCount;
        }
        final int delay = plugin.getTunnelConfig().getRestartDelaySeconds();
        Thread t = new Thread(() -> {
            // An interrupted delay still relaunches unless a stop was requested or a start has
            // launched the tunnel meanwhile.
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) {}
            // launch() is called directly rather than through start(), so crashTimes survive and
            // the crash-loop count keeps growing across automatic restarts.
            if (!manualStop.get() && starts == startCount) launch();
        }, "TunnelMC-AutoRestart-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ //
    // Integration suggestions
    // ------------------------------------------------------------------ //

    private void checkNodeRunnerSuggestion(String url) {
        try {
            Plugin nodeRunner = plugin.getServer().getPluginManager().getPlugin("NodeRunner");
            if (nodeRunner == null || !nodeRunner.isEnabled()) return;
            // Found by reflection; if the plugin lacks any of these methods or returns another
            // type, the exception is swallowed and no message is logged.
            Object nodeCfg = nodeRunner.getClass().getMethod("getNodeConfig").invoke(nodeRunner);
            boolean enabled = (boolean) nodeCfg.getClass().getMethod("isDashboardEnabled").invoke(nodeCfg);
            if (!enabled) return;
            int dashPort = (int) nodeCfg.getClass().getMethod("getDashboardPort").invoke(nodeCfg);
            if (dashPort == port)
                log("[NodeRunner] This tunnel is exposing NodeRunner's dashboard → " + url);
        } catch (Exception ignored) {}
    }

    private void checkPyRunnerSuggestion(String url) {
        try {
            Plugin pyRunner = plugin.getServer().getPluginManager().getPlugin("PyRunner");
            if (pyRunner == null || !pyRunner.isEnabled()) return;
            Object pyCfg = pyRunner.getClass().getMethod("getPyConfig").invoke(pyRunner);
            boolean enabled = (boolean) pyCfg.getClass().getMethod("isDashboardEnabled").invoke(pyCfg);
            if (!enabled) return;
            int dashPort = (int) pyCfg.getClass().getMethod("getDashboardPort").invoke(pyCfg);
            if (dashPort == port)
                log("[PyRunner] This tunnel is exposing PyRunner's dashboard → " + url);
        } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------ //
    // Helpers
    // ------------------------------------------------------------------ //

    protected void log(String msg) {
        // Prefixes every message with the tunnel name so output from several tunnels can be told
        // apart.
        plugin.getLogger().info("[TunnelMC/" + name + "] " + msg);
    }

    public String getName() { return name; }
    public int getPort() { return port; }
    public State getState() { return state; }
    public String getPublicUrl() { return publicUrl; }
    public long getStartTime() { return startTime; }
    public int getTotalRestarts() { return totalRestarts; }
    public boolean isAutoStart() { return autoStart; }
    public void setAutoStart(boolean v) { this.autoStart = v; }

    public abstract String getProviderName();

    public String getUptimeString() {
        // A negative start time means no process is running, as set by stop() and by launch
        // implementations after exit.
        if (startTime < 0) return "N/A";
        long ms = System.currentTimeMillis() - startTime;
        long s = ms / 1000;
        // Builds the largest units first. For 3,725,000 ms: s is 3725, m is 62 with s 5, then h is
        // 1 with m 2, giving "1h 2m 5s".
        if (s < 60) return s + "s";
        long m = s / 60; s %= 60;
        if (m < 60) return m + "m " + s + "s";
        long h = m / 60; m %= 60;
        return h + "h " + m + "m " + s + "s";
    }

    /** Extract a string value from a simple JSON object by key. */
    protected static String extractJsonString(String json, String key) {
        // Only the first occurrence of the quoted key is used, so in a response listing several
        // tunnels the first one's value is returned.
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        if (ki < 0) return null;
        int colon = json.indexOf(":", ki + search.length());
        if (colon < 0) return null;
        int q1 = json.indexOf("\"", colon + 1);
        if (q1 < 0) return null;
        int q2 = json.indexOf("\"", q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2);
    }
}
