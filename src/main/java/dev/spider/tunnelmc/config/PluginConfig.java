/*
 * Wraps a Bukkit FileConfiguration and turns its keys into typed settings. Each getter reads the
 * live object with a default, and the delay and count getters also apply a floor. The tunnels list
 * works both ways: getTunnels runs each map item through toEntry into an immutable TunnelEntry,
 * and writeTunnels turns entries back into maps under the same keys, so a written list reads back
 * the same. Every method shares the single cfg field, so after reload or setGlobal all later reads
 * see the new values; nothing here saves to disk.
 */
package dev.spider.tunnelmc.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginConfig {

    public enum Provider { NGROK, CLOUDFLARED }

    private FileConfiguration cfg;

    public PluginConfig(FileConfiguration cfg) {
        this.cfg = cfg;
    }

    // ── Global settings ──────────────────────────────────────────────

    public boolean isAutoStart()              { return cfg.getBoolean("auto-start", false); }
    /**
     * Negative values are clamped, e.g. -5 reads as 0; the restart delay and restart count below
     * use the same floor.
     */
    public int getStartupDelaySeconds()       { return Math.max(0, cfg.getInt("startup-delay-seconds", 0)); }
    public boolean isNotifyOps()              { return cfg.getBoolean("notify-ops", true); }
    public boolean isAutoRestart()            { return cfg.getBoolean("auto-restart", true); }
    public int getRestartDelaySeconds()       { return Math.max(0, cfg.getInt("restart-delay-seconds", 10)); }
    public int getMaxRestarts()               { return Math.max(0, cfg.getInt("max-restarts", 5)); }
    /**
     * The floor is 1 rather than 0, so a stored 0 reads as a one-second window.
     */
    public int getCrashWindowSeconds()        { return Math.max(1, cfg.getInt("crash-window-seconds", 60)); }
    public int getHealthCheckIntervalSeconds(){ return cfg.getInt("health-check-interval-seconds", 30); }

    public String getDefaultRegion()          { return cfg.getString("default-region", "us"); }

    // ── Integrations ─────────────────────────────────────────────────

    public boolean isNodeRunnerIntegrationEnabled() {
        return cfg.getBoolean("integrations.noderunner-suggestion", true);
    }

    public boolean isPyRunnerIntegrationEnabled() {
        return cfg.getBoolean("integrations.pyrunner-suggestion", true);
    }

    // ── Dashboard ────────────────────────────────────────────────────

    public boolean isDashboardEnabled()            { return cfg.getBoolean("dashboard.enabled", true); }
    public int getDashboardPort()                  { return cfg.getInt("dashboard.port", 8090); }
    public String getDashboardBindAddress()        { return cfg.getString("dashboard.bind-address", "127.0.0.1"); }
    public String getDashboardPassword()           { return cfg.getString("dashboard.password", "changeme"); }
    public boolean isAutoExposeOnFirstRun()        { return cfg.getBoolean("dashboard.auto-expose-on-first-run", true); }

    // ── Tunnels ──────────────────────────────────────────────────────

    public List<TunnelEntry> getTunnels() {
        List<TunnelEntry> entries = new ArrayList<>();
        // A missing key or a non-list value gives an empty list rather than an error.
        if (!cfg.isList("tunnels")) return entries;
        List<?> raw = cfg.getList("tunnels");
        if (raw == null) return entries;
        for (Object obj : raw) {
            // Items that are not maps, such as a bare string, are skipped without a log, so that
            // tunnel just drops out of the result.
            if (!(obj instanceof Map<?, ?>)) continue;
            entries.add(toEntry((Map<?, ?>) obj));
        }
        return entries;
    }

    /** One tunnel as a config list item holds it, with the defaults above for what it lacks. */
    public TunnelEntry toEntry(Map<?, ?> raw) {
        // The cast is unchecked: keys are assumed to be strings, and each value is type-checked or
        // converted one by one below.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) raw;

        String name     = String.valueOf(map.getOrDefault("name", "tunnel"));
        int port        = 8080;
        Object portObj  = map.get("port");
        // Only a numeric value counts; a quoted "25565" in YAML is a string and leaves the port at
        // 8080.
        if (portObj instanceof Number) port = ((Number) portObj).intValue();

        String providerStr = String.valueOf(map.getOrDefault("provider", "ngrok")).toLowerCase();
        // Matching is case-insensitive but otherwise exact, so anything but "cloudflared", a typo
        // included, selects NGROK.
        Provider provider = providerStr.equals("cloudflared") ? Provider.CLOUDFLARED : Provider.NGROK;

        String protocol   = String.valueOf(map.getOrDefault("protocol", "http")).toLowerCase();
        // Only tcp survives; e.g. "UDP" lowercases to "udp" and becomes "http".
        if (!protocol.equals("tcp")) protocol = "http";

        String authtoken  = nvl(map.get("authtoken"));
        // A missing or blank region falls back to the global default-region, read from the current
        // cfg at call time.
        String region     = nvl(map.get("region"), getDefaultRegion());
        String cfToken    = nvl(map.get("token"));
        String hostname   = nvl(map.get("hostname"));
        // Parsed from the string form, so Boolean true and the text "true" both work while "yes"
        // gives false.
        boolean autoStart = Boolean.parseBoolean(String.valueOf(map.getOrDefault("auto-start", false)));

        return new TunnelEntry(name, port, provider, protocol, authtoken, region, cfToken, hostname, autoStart);
    }

    public void reload(FileConfiguration newCfg) {
        this.cfg = newCfg;
    }

    public void setGlobal(String key, Object value) {
        cfg.set(key, value);
    }

    public void writeTunnels(List<TunnelEntry> entries) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (TunnelEntry e : entries) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", e.name);
            map.put("port", e.port);
            // The lowercased enum name gives "ngrok" or "cloudflared", exactly what toEntry
            // matches when reading back.
            map.put("provider", e.provider.name().toLowerCase());
            // Only the keys the chosen provider uses are written: ngrok entries keep protocol and
            // region, cloudflared entries keep token and hostname.
            if (e.provider == Provider.NGROK) {
                map.put("protocol", e.protocol);
                // Blank values are left out, and toEntry reads a missing key back as an empty
                // string, so the round trip is unchanged; these isBlank calls need non-null
                // strings, which toEntry supplies through nvl.
                if (!e.authtoken.isBlank()) map.put("authtoken", e.authtoken);
                map.put("region", e.region);
            } else {
                if (!e.cfToken.isBlank()) map.put("token", e.cfToken);
                if (!e.hostname.isBlank()) map.put("hostname", e.hostname);
            }
            // False is written by omission, which toEntry reads back as false.
            if (e.autoStart) map.put("auto-start", true);
            list.add(map);
        }
        // Replaces the whole tunnels list in memory.
        cfg.set("tunnels", list);
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private static String nvl(Object v) { return nvl(v, ""); }
    /**
     * Null and whitespace-only values both yield def, e.g. "  " becomes def.
     */
    private static String nvl(Object v, String def) {
        if (v == null) return def;
        String s = v.toString();
        return s.isBlank() ? def : s;
    }

    // ── Tunnel entry ─────────────────────────────────────────────────

    public static class TunnelEntry {
        /**
         * One tunnel's settings; toEntry fills every field, including the ones the other provider
         * never uses.
         */
        public final String name;
        public final int port;
        public final Provider provider;
        public final String protocol;
        public final String authtoken;
        public final String region;
        public final String cfToken;
        public final String hostname;
        public final boolean autoStart;

        public TunnelEntry(String name, int port, Provider provider,
                           String protocol, String authtoken, String region,
                           String cfToken, String hostname, boolean autoStart) {
            this.name      = name;
            this.port      = port;
            this.provider  = provider;
            this.protocol  = protocol;
            this.authtoken = authtoken;
            this.region    = region;
            this.cfToken   = cfToken;
            this.hostname  = hostname;
            this.autoStart = autoStart;
        }
    }
}
