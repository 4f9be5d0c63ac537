/*
 * Serves a password-protected HTTP dashboard on the JDK's built-in HttpServer. start binds to the
 * configured address and port and sends every path to handle. handle checks Basic auth first, then
 * routes a GET to the page or the JSON status, and a POST, with its form-encoded body already
 * parsed, to handlePost. Tunnel start, stop and restart go to the plugin scheduler's async tasks
 * and get a 202 at once, while add, edit, delete, settings and download run on the request thread
 * against TunnelManager and PluginConfig. Bad input raises IllegalArgumentException, which becomes
 * a 400 carrying its message, and stop does nothing when start never bound.
 */
package dev.spider.tunnelmc.web;

import dev.spider.tunnelmc.TunnelMCPlugin;
import dev.spider.tunnelmc.config.PluginConfig;
import dev.spider.tunnelmc.tunnel.CloudflaredTunnelInstance;
import dev.spider.tunnelmc.tunnel.NgrokTunnelInstance;
import dev.spider.tunnelmc.tunnel.TunnelInstance;
import dev.spider.tunnelmc.tunnel.TunnelManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Embedded, password-protected web dashboard.
 *
 * Every request needs dashboard.password as HTTP Basic auth, with any user name.
 *   GET  /                          — the dashboard page
 *   GET  /api/status                — tunnels, binaries and global settings as JSON
 *   POST /api/start|stop|restart    — name
 *   POST /api/add                   — name, port, provider, protocol, authtoken, region, token, hostname, auto-start
 *   POST /api/edit                  — old-name and the fields of add
 *   POST /api/delete                — name
 *   POST /api/settings              — any of the global settings
 *   POST /api/download              — which (ngrok or cloudflared)
 * Request bodies are form-encoded.
 */
public class DashboardServer {

    // Global settings, by the type their PluginConfig getters read
    private static final String[] BOOLEAN_SETTINGS = { "auto-start", "notify-ops", "auto-restart" };
    /**
     * Each of these is parsed with number, so a single non-numeric value rejects the whole
     * settings request.
     */
    private static final String[] INT_SETTINGS = { "startup-delay-seconds", "restart-delay-seconds",
            "max-restarts", "crash-window-seconds", "health-check-interval-seconds" };
    /**
     * Stored trimmed but otherwise exactly as sent.
     */
    private static final String[] STRING_SETTINGS = { "default-region" };

    private final TunnelMCPlugin plugin;
    /**
     * Null until start binds and again after stop, and stop checks it to see whether there is
     * anything to shut down.
     */
    private HttpServer server;
    /**
     * Assigned only when binding succeeds, so the null check on server in stop also covers this
     * field.
     */
    private ExecutorService executor;

    public DashboardServer(TunnelMCPlugin plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------ //
    //  Lifecycle
    // ------------------------------------------------------------------ //

    /** A port already in use is logged and leaves the dashboard off; the plugin still enables. */
    public void start() {
        String address = plugin.getTunnelConfig().getDashboardBindAddress();
        int port = plugin.getTunnelConfig().getDashboardPort();
        try {
            // A backlog of 0 leaves the length of the connection queue to the system default.
            server = HttpServer.create(new InetSocketAddress(address, port), 0);
        } catch (IOException e) {
            plugin.getLogger().severe("[TunnelMC] Dashboard could not listen on " + address + ":" + port
                    + " (" + e.getMessage() + "). Is the port already in use?");
            // Returning here leaves server null, so a later stop is a no-op.
            return;
        }
        // A pool, so a request that blocks (edit, download) does not hold up the others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        // One context on / receives every path, and handle does its own routing, so an unknown
        // path gets a 404 there.
        server.createContext("/", this::handle);
        server.start();
        plugin.getLogger().info("[TunnelMC] Dashboard running at http://" + address + ":" + port + "/");
    }

    public void stop() {
        if (server == null) return;
        // A delay of 0 closes the listener without waiting for open exchanges, and shutdownNow
        // then interrupts any handler still running.
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    // ------------------------------------------------------------------ //
    //  Requests
    // ------------------------------------------------------------------ //

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Auth comes before the method, the path and the body, so a wrong password gets a 401
            // on every route, and a refused POST is never read.
            if (!isAuthorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TunnelMC\"");
                // A length of -1 sends no body, and the header makes browsers prompt for
                // credentials.
                ex.sendResponseHeaders(401, -1);
                return;
            }
            // Every POST goes to handlePost by its path, and any other method falls through to the
            // switch below.
            if (ex.getRequestMethod().equals("POST")) {
                handlePost(ex, ex.getRequestURI().getPath(), readForm(ex));
                return;
            }
            switch (ex.getRequestURI().getPath()) {
                case "/" -> send(ex, 200, "text/html", page());
                case "/api/status" -> send(ex, 200, "application/json", statusJson());
                default -> send(ex, 404, "text/plain", "Not found.");
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException, such as the ones thrown by number, readEntry and the
            // download switch, becomes a 400 whose body is its message.
            send(ex, 400, "text/plain", e.getMessage());
        } finally {
            // Closing in finally ends the exchange on every path, including a 401 and a
            // propagating IOException.
            ex.close();
        }
    }

    private void handlePost(HttpExchange ex, String path, Map<String, String> form) throws IOException {
        TunnelManager mgr = plugin.getTunnelManager();
        // An absent name becomes the empty string, which start, stop, restart and delete then look
        // up like any other name.
        String name = form.getOrDefault("name", "");

        switch (path) {
            // The manager blocks while a process starts or stops, so these run off the HTTP thread.
            case "/api/start"   -> runAsync(ex, name, "Starting", () -> mgr.startTunnel(name));
            case "/api/stop"    -> runAsync(ex, name, "Stopping", () -> mgr.stopTunnel(name));
            case "/api/restart" -> runAsync(ex, name, "Restarting", () -> mgr.restartTunnel(name));

            case "/api/add" -> {
                // On an add, old is null, so a blank authtoken or token is kept exactly as sent.
                PluginConfig.TunnelEntry entry = readEntry(form, null);
                // addTunnel returning false is reported as a name clash, and the test shows that
                // SITE clashes with site.
                if (mgr.addTunnel(entry)) send(ex, 200, "text/plain", "Added tunnel " + entry.name + ".");
                else send(ex, 409, "text/plain", "A tunnel named " + entry.name + " already exists.");
            }

            case "/api/edit" -> {
                String oldName = form.getOrDefault("old-name", "");
                // The tunnel is looked up before readEntry, so a missing old-name gives a 404 even
                // when the rest of the form is invalid.
                TunnelInstance old = mgr.getTunnel(oldName);
                if (old == null) {
                    send(ex, 404, "text/plain", "Unknown tunnel: " + oldName);
                    return;
                }
                PluginConfig.TunnelEntry entry = readEntry(form, old);
                // The tunnel exists, so editTunnel refuses only a rename onto another tunnel.
                if (mgr.editTunnel(oldName, entry)) send(ex, 200, "text/plain", "Saved tunnel " + entry.name + ".");
                else send(ex, 409, "text/plain", "A tunnel named " + entry.name + " already exists.");
            }

            case "/api/delete" -> {
                // The boolean from deleteTunnel picks between 200 and 404, so a second delete of
                // the same name gets a 404.
                if (mgr.deleteTunnel(name)) send(ex, 200, "text/plain", "Deleted tunnel " + name + ".");
                else send(ex, 404, "text/plain", "Unknown tunnel: " + name);
            }

            case "/api/settings" -> {
                // saveSettings throws before anything is written when a number is bad, so this
                // line is reached only on success.
                saveSettings(form);
                send(ex, 200, "text/plain", "Settings saved.");
            }

            case "/api/download" -> {
                String which = form.getOrDefault("which", "");
                // The download runs on this request thread and the reply waits for it, and any
                // other value of which throws and ends as a 400.
                boolean ok = switch (which) {
                    case "ngrok" -> mgr.downloadNgrok();
                    case "cloudflared" -> mgr.downloadCloudflared();
                    default -> throw new IllegalArgumentException("Unknown provider. Use ngrok or cloudflared.");
                };
                if (ok) send(ex, 200, "text/plain", which + " downloaded successfully!");
                else send(ex, 500, "text/plain", "Download failed — check console.");
            }

            // An unknown POST path, including /, gets a 404.
            default -> send(ex, 404, "text/plain", "Not found.");
        }
    }

    private void runAsync(HttpExchange ex, String name, String verb, Runnable task) throws IOException {
        // Only existence is checked here, so the 202 says nothing about whether the start or stop
        // succeeds, and that has to be read back from /api/status.
        if (plugin.getTunnelManager().getTunnel(name) == null) {
            send(ex, 404, "text/plain", "Unknown tunnel: " + name);
            return;
        }
        // The task runs on the plugin scheduler's async threads, not on this server's executor.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        send(ex, 202, "text/plain", verb + " tunnel " + name + "...");
    }

    /** HTTP Basic auth: any user name, the configured password. */
    private boolean isAuthorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // The prefix must match exactly, including the case and the single space after Basic.
        if (header == null || !header.startsWith("Basic ")) return false;
        String credentials;
        try {
            // 6 is the length of "Basic ", and malformed Base64 throws, which here means no
            // access.
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // indexOf finds the first colon, so the password may itself contain colons, e.g. admin:a:b
        // yields the password a:b.
        int colon = credentials.indexOf(':');
        // A decoded value with no colon is refused, and the user-name part is never compared.
        return colon >= 0
                && credentials.substring(colon + 1).equals(plugin.getTunnelConfig().getDashboardPassword());
    }

    // ------------------------------------------------------------------ //
    //  Tunnels and settings from forms
    // ------------------------------------------------------------------ //

    /**
     * Builds an entry through PluginConfig.toEntry, as config.yml is read. On an edit, a blank
     * authtoken or token keeps the one the tunnel has, since the status never shows them.
     */
    private PluginConfig.TunnelEntry readEntry(Map<String, String> form, TunnelInstance old) {
        // The form is copied so that typed values, such as the int port, can replace strings, and
        // every other key reaches toEntry as the string that was sent.
        Map<String, Object> map = new HashMap<>(form);
        // A name of only whitespace trims to empty and is refused, e.g. name=+, since + decodes to
        // a space.
        String name = form.getOrDefault("name", "").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("A tunnel name is required.");
        map.put("name", name);
        // A missing port is the empty string, which number rejects with "Port must be a number."
        map.put("port", number(form.getOrDefault("port", ""), "Port"));
        // This applies only when old is an ngrok tunnel, and on an add old is null, so the
        // instanceof test fails.
        if (form.getOrDefault("authtoken", "").isBlank() && old instanceof NgrokTunnelInstance ni)
            map.put("authtoken", ni.getAuthtoken());
        if (form.getOrDefault("token", "").isBlank() && old instanceof CloudflaredTunnelInstance ci)
            map.put("token", ci.getCfToken());
        return plugin.getTunnelConfig().toEntry(map);
    }

    /** Every value is checked before any is set, so a bad one changes nothing. */
    private void saveSettings(Map<String, String> form) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Keys missing from the form are skipped and keep their current values, and parseBoolean
        // turns anything but a case-insensitive true into false rather than failing.
        for (String key : BOOLEAN_SETTINGS)
            if (form.containsKey(key)) values.put(key, Boolean.parseBoolean(form.get(key)));
        // A bad number throws here, before the forEach below, e.g.
        // auto-restart=false&max-restarts=lots leaves auto-restart as it was.
        for (String key : INT_SETTINGS)
            if (form.containsKey(key)) values.put(key, number(form.get(key), key));
        // The value is trimmed, and an empty value is stored as empty.
        for (String key : STRING_SETTINGS)
            if (form.containsKey(key)) values.put(key, form.get(key).trim());
        values.forEach(plugin.getTunnelConfig()::setGlobal);
        // The settings are written out to config.yml, where the settings test reads them back.
        plugin.saveConfig();
    }

    private static int number(String value, String what) {
        try {
            // The value is trimmed first, so " 25565 " parses, while "" or "abc" throws with what
            // at the start of the message.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + " must be a number.");
        }
    }

    // ------------------------------------------------------------------ //
    //  Output
    // ------------------------------------------------------------------ //

    private String statusJson() {
        PluginConfig cfg = plugin.getTunnelConfig();
        TunnelManager mgr = plugin.getTunnelManager();

        List<Map<String, Object>> tunnels = new ArrayList<>();
        for (TunnelInstance t : mgr.getAllTunnels()) {
            // LinkedHashMap fixes the key order, which the status test matches as a literal
            // prefix.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", t.getName());
            m.put("provider", t.getProviderName());
            m.put("port", t.getPort());
            m.put("state", t.getState().name());
            // A stopped tunnel gives null here, which is written as JSON null.
            m.put("url", t.getPublicUrl());
            // A stopped tunnel reports -1, as the status test shows.
            m.put("startTime", t.getStartTime());
            m.put("uptime", t.getUptimeString());
            m.put("restarts", t.getTotalRestarts());
            m.put("auto-start", t.isAutoStart());
            // Provider-specific keys follow the common ones, and a tunnel of neither class gets
            // none.
            if (t instanceof NgrokTunnelInstance ni) {
                m.put("protocol", ni.getProtocol());
                m.put("region", ni.getRegion());
            } else if (t instanceof CloudflaredTunnelInstance ci) {
                m.put("quick", ci.isQuickTunnel());
                m.put("hostname", ci.getHostname());
            }
            tunnels.add(m);
        }

        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("auto-start", cfg.isAutoStart());
        settings.put("startup-delay-seconds", cfg.getStartupDelaySeconds());
        settings.put("notify-ops", cfg.isNotifyOps());
        settings.put("auto-restart", cfg.isAutoRestart());
        settings.put("restart-delay-seconds", cfg.getRestartDelaySeconds());
        settings.put("max-restarts", cfg.getMaxRestarts());
        settings.put("crash-window-seconds", cfg.getCrashWindowSeconds());
        settings.put("health-check-interval-seconds", cfg.getHealthCheckIntervalSeconds());
        settings.put("default-region", cfg.getDefaultRegion());

        Map<String, Object> status = new LinkedHashMap<>();
        status.put("tunnels", tunnels);
        status.put("ngrokInstalled", mgr.isNgrokInstalled());
        status.put("cloudflaredInstalled", mgr.isCloudflaredInstalled());
        status.put("settings", settings);
        return toJson(status);
    }

    /** JSON by hand: maps, lists, numbers, booleans, null and escaped strings. */
    private static String toJson(Object v) {
        if (v == null) return "null";
        // Numbers and booleans are written with toString, so a startTime of -1 prints as -1.
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        // Keys pass through toString and then the string case, so they are always quoted.
        if (v instanceof Map<?, ?> map) {
            return map.entrySet().stream()
                    .map(e -> toJson(e.getKey().toString()) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (v instanceof Collection<?> list) {
            return list.stream().map(DashboardServer::toJson).collect(Collectors.joining(",", "[", "]"));
        }
        // Strings, enums and any other object are quoted via toString, and backslashes are doubled
        // before quotes are escaped, so the backslash added before a quote is not doubled again,
        // e.g. a"b becomes a\"b.
        return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String page() throws IOException {
        // The page is read from the jar on each request rather than held in memory.
        try (InputStream in = getClass().getResourceAsStream("/web/dashboard.html")) {
            // This IOException propagates out of handle after its finally has closed the exchange.
            if (in == null) throw new IOException("web/dashboard.html is missing from the plugin jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        // The body is split on & before decoding, so an encoded %26 stays inside its value, e.g.
        // a=1%262 yields a mapped to 1&2.
        for (String pair : body.split("&")) {
            // Empty pairs, from an empty body or from &&, are skipped.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair without = becomes a key with an empty value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder turns + into a space, and a repeated key keeps its last value.
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // The length must be set before writing, and an empty body gives 0, which HttpServer
        // treats as a chunked response.
        ex.sendResponseHeaders(code, bytes.length);
        // The stream is left open here because handle's finally closes the exchange.
        ex.getResponseBody().write(bytes);
    }
}
