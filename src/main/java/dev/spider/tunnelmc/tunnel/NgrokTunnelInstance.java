package dev.spider.tunnelmc.tunnel;

import dev.spider.tunnelmc.TunnelMCPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Public tunnel via ngrok (ngrok.com).
 * <p>
 * The public URL is discovered from ngrok's JSON log on stdout and by polling
 * ngrok's local REST API at {@code http://localhost:<apiPort>/api/tunnels}
 * after the process has started.
 */
public class NgrokTunnelInstance extends TunnelInstance {

    /**
     * Must be set before start(). It is non-final and package-visible so it can be assigned after
     * construction.
     */
    String ngrokBinary;

    private final String authtoken;
    private final String protocol;
    private final String region;
    private final int apiPort;

    public NgrokTunnelInstance(TunnelMCPlugin plugin, String name, int port,
            String protocol, String authtoken,
            String region, String ngrokBinary,
            int apiPort) {
        super(plugin, name, port);
        this.ngrokBinary = ngrokBinary;
        // Null is normalised to empty so the isBlank check in launch() cannot throw. Blank means
        // no --authtoken flag is passed.
        this.authtoken = authtoken != null ? authtoken : "";
        this.protocol = protocol;
        this.region = region;
        this.apiPort = apiPort;
    }

    @Override
    public String getProviderName() {
        return "ngrok";
    }

    @Override
    protected void launch() {
        // Ends in STOPPED rather than FAILED, so no auto-restart is attempted for a missing
        // binary.
        if (ngrokBinary == null || ngrokBinary.isBlank()) {
            log("[ERROR] ngrok binary path not set. Was injectBinary() called before start()?");
            this.state = State.STOPPED;
            return;
        }
        try {
            // Write a temporary ngrok config file
            File cfgDir = new File(ngrokBinary).getParentFile();
            // One file per tunnel name, so tunnels sharing a binary directory don't overwrite each
            // other's config. It is rewritten on every launch.
            File cfgFile = new File(cfgDir, "ngrok-" + this.name + ".yml");

            StringBuilder cfg = new StringBuilder();
            cfg.append("version: \"2\"\n");
            // web_addr must equal apiPort because the poller and the health check both query that
            // port. Tunnels running at the same time need distinct apiPort values or their local
            // APIs collide.
            cfg.append("web_addr: localhost:").append(this.apiPort).append("\n");
            // JSON logging to stdout is what parseStdout relies on. Changing either setting breaks
            // URL discovery from the log, leaving only the API poller.
            cfg.append("log: stdout\n");
            cfg.append("log_format: json\n");
            cfg.append("log_level: info\n");
            Files.writeString(cfgFile.toPath(), cfg.toString());

            // Build start command
            List<String> cmd = new ArrayList<>();
            cmd.add(this.ngrokBinary);
            cmd.add(this.protocol);
            cmd.add(String.valueOf(this.port));
            cmd.add("--config=" + cfgFile.getAbsolutePath());
            cmd.add("--region=" + this.region);
            if (!this.authtoken.isBlank()) {
                cmd.add("--authtoken=" + this.authtoken);
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // stderr stays separate so stdout carries only JSON log lines. It is drained on its
            // own thread so a full pipe cannot block ngrok.
            pb.redirectErrorStream(false);
            this.process = pb.start();
            this.startTime = System.currentTimeMillis();
            log("ngrok process started (region=" + this.region + ", apiPort=" + this.apiPort + "), waiting for URL...");

            // Drain stderr in background
            Thread errThread = new Thread(() -> {
                try (var br = new BufferedReader(new InputStreamReader(
                        this.process.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        plugin.getLogger().warning("[TunnelMC/" + this.name + "] [ngrok-err] " + line);
                    }
                } catch (IOException ignored) {
                }
            }, "TunnelMC-ngrok-err-" + this.name);
            errThread.setDaemon(true);
            errThread.start();

            // Parse JSON-log stdout for the URL (ngrok writes log to stdout)
            Thread stdoutThread = new Thread(() -> parseStdout(this.process.getInputStream()),
                    "TunnelMC-ngrok-stdout-" + this.name);
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            // Also poll the REST API as a secondary mechanism
            pollApiForUrl();

            // Blocks this thread for the whole life of the process. Its return comes from the
            // process exiting, for example when stop() destroys it.
            int exitCode = this.process.waitFor();
            // -1 makes getUptimeString report N/A once the process is gone.
            this.startTime = -1L;

            // manualStop separates a requested stop from a crash, so only a crash sets FAILED and
            // goes to handleFailure.
            if (this.manualStop.get()) {
                this.state = State.STOPPED;
            } else {
                this.state = State.FAILED;
                this.publicUrl = null;
                log("[WARN] ngrok process exited with code " + exitCode);
                handleFailure();
            }

        } catch (Exception e) {
            this.state = State.FAILED;
            this.publicUrl = null;
            log("[ERROR] Failed to start ngrok tunnel: " + e.getMessage());
            if (!this.manualStop.get())
                handleFailure();
        }
    }

    // ------------------------------------------------------------------ //
    // URL discovery (stdout JSON log parsing)
    // ------------------------------------------------------------------ //

    private void parseStdout(InputStream is) {
        try (var br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // ngrok JSON log event that contains the URL:
                // {"lvl":"info","msg":"started tunnel","url":"tcp://x.tcp.ngrok.io:12345",...}
                if (line.contains("\"url\"")) {
                    String url = extractJsonString(line, "url");
                    if (url != null && (url.startsWith("https://") || url.startsWith("tcp://"))) {
                        onTunnelReady(url);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------ //
    // URL discovery (REST API polling)
    // ------------------------------------------------------------------ //

    private void pollApiForUrl() {
        Process polled = this.process;
        Thread poller = new Thread(() -> {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(2))
                    .build();
            // 30 attempts with a 500 ms sleep each give at least 15 s before timing out. Each
            // failed request can add up to its 2 s timeout.
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(500);
                    if (this.publicUrl != null)
                        return; // already found via stdout
                    if (this.manualStop.get())
                        return;
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create("http://localhost:" + this.apiPort + "/api/tunnels"))
                            .timeout(Duration.ofSeconds(2))
                            .GET().build();
                    HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                    // Parse first tunnel's public_url
                    String url = extractJsonString(resp.body(), "public_url");
                    if (url != null && (url.startsWith("https://") || url.startsWith("tcp://"))) {
                        onTunnelReady(url);
                        return;
                    }
                } catch (InterruptedException e) {
                    // Interruption ends polling without marking the tunnel failed.
                    return;
                } catch (Exception ignored) {
                    // API not ready yet, retry
                }
            }
            // If we never got a URL after all attempts, treat as failure. A process that has
            // exited was already handled by launch(); a live one is killed, so that launch()
            // handles its exit and no second process is started beside it.
            if (this.publicUrl == null && !this.manualStop.get() && polled.isAlive()) {
                log("[ERROR] Timed out waiting for ngrok URL. Check authtoken and internet connection.");
                polled.destroyForcibly();
            }
        }, "TunnelMC-ngrok-poller-" + this.name);
        poller.setDaemon(true);
        poller.start();
    }

    // ------------------------------------------------------------------ //
    // Health check (process liveness + API check)
    // ------------------------------------------------------------------ //

    @Override
    protected void startHealthCheck() {
        // Replaces the base check, adding an API query to the liveness test. An interval of zero
        // or less disables it. A failed API check kills the process, so that launch() handles its
        // exit and no second process is started beside it.
        int intervalSec = plugin.getTunnelConfig().getHealthCheckIntervalSeconds();
        if (intervalSec <= 0)
            return;

        Process watched = this.process;
        Thread health = new Thread(() -> {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .build();
            // Ends once a stop or failure moves the state away from RUNNING, or a new launch
            // replaces the process.
            while (!this.manualStop.get() && this.state == State.RUNNING) {
                try {
                    Thread.sleep(intervalSec * 1000L);
                    if (this.manualStop.get() || this.state != State.RUNNING || this.process != watched)
                        break;

                    // First: process liveness
                    if (this.process == null || !this.process.isAlive()) {
                        if (!this.manualStop.get()) {
                            log("[WARN] Health check: ngrok process died.");
                            this.state = State.FAILED;
                            this.publicUrl = null;
                            handleFailure();
                        }
                        break;
                    }

                    // Second: verify API still returns the URL
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create("http://localhost:" + this.apiPort + "/api/tunnels"))
                            .timeout(Duration.ofSeconds(3))
                            .GET().build();
                    HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                    String url = extractJsonString(resp.body(), "public_url");
                    // Only a missing URL counts as failure. A URL that differs from publicUrl is
                    // not detected.
                    if (url == null) {
                        log("[WARN] Health check: tunnel URL missing from ngrok API.");
                        if (!this.manualStop.get())
                            watched.destroyForcibly();
                        break;
                    }
                } catch (InterruptedException ignored) {
                    break;
                } catch (Exception e) {
                    // Any error, including an unreachable API, fails the tunnel on its first
                    // occurrence. There is no retry inside the health check.
                    if (!this.manualStop.get() && this.state == State.RUNNING) {
                        log("[WARN] Health check failed: " + e.getMessage());
                        watched.destroyForcibly();
                    }
                    break;
                }
            }
        }, "TunnelMC-ngrok-health-" + this.name);
        health.setDaemon(true);
        health.start();
    }

    // ------------------------------------------------------------------ //
    // Accessors
    // ------------------------------------------------------------------ //

    public String getProtocol() {
        return this.protocol;
    }

    public String getRegion() {
        return this.region;
    }

    public String getAuthtoken() {
        return this.authtoken;
    }

    public int getApiPort() {
        return this.apiPort;
    }
}
