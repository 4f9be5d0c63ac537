/*
 * Runs an external cloudflared process for one tunnel: a quick tunnel when no token is set,
 * otherwise a token-based named tunnel. launch() starts the process and spawns daemon threads that
 * read its stderr and stdout. It then arms a 60-second timer and blocks in waitFor() until the
 * process ends. The reader threads look for the public address (quick) or a registration line
 * (named) and report it through onTunnelReady, which also cancels the timer. When the process
 * exits, the inherited manualStop flag decides the outcome: STOPPED if set, otherwise FAILED
 * followed by handleFailure().
 */
package dev.spider.tunnelmc.tunnel;

import dev.spider.tunnelmc.TunnelMCPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Manages a cloudflared tunnel via ProcessBuilder.
 *
 * Supports both quick tunnels (no account needed) and named tunnels (token required).
 */
public class CloudflaredTunnelInstance extends TunnelInstance {

    /**
     * Path to the executable, checked for null or blank at the start of launch().
     */
    String cfBinary;
    private final String cfToken;
    private final String hostname;
    /**
     * Volatile because scheduleUrlTimeout writes it on the launching thread, while onTunnelReady
     * reads and clears it on a reader thread.
     */
    private volatile Thread  timeoutThread;

    public CloudflaredTunnelInstance(TunnelMCPlugin plugin, String name, int port,
                                     String cfBinary, String cfToken, String hostname) {
        super(plugin, name, port);
        this.cfBinary = cfBinary;
        // A null token becomes "" so isQuickTunnel() can call isBlank() safely; a blank token
        // selects the quick tunnel.
        this.cfToken  = cfToken == null ? "" : cfToken;
        // A null hostname becomes "" so parseNamedTunnelStderr can call isBlank() and startsWith()
        // on it.
        this.hostname = hostname == null ? "" : hostname;
    }

    @Override
    public String getProviderName() { return "cloudflared"; }

    /** True if no token is configured — we'll use a trycloudflare.com quick tunnel. */
    public boolean isQuickTunnel() { return cfToken.isBlank(); }

    // -------------------------------------------------------------------------
    // Launch
    // -------------------------------------------------------------------------

    @Override
    protected void launch() {
        // With no binary there is nothing to run, so the state goes straight to STOPPED and
        // handleFailure() is not called.
        if (cfBinary == null || cfBinary.isBlank()) {
            log("[ERROR] cloudflared binary path not set. Was injectBinary() called before start()?");
            state = State.STOPPED;
            return;
        }

        if (isQuickTunnel()) {
            launchQuick();
        } else {
            launchNamed();
        }
    }

    // -------------------------------------------------------------------------
    // Quick tunnel  (no Cloudflare account required)
    // -------------------------------------------------------------------------

    private void launchQuick() {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                cfBinary,
                "tunnel",
                "--url", "http://localhost:" + port,
                "--no-autoupdate"
            );
            // The two streams stay separate, so each needs its own reader thread; an undrained
            // pipe could stall the process.
            pb.redirectErrorStream(false);
            process   = pb.start();
            startTime = System.currentTimeMillis();

            log("cloudflared quick tunnel started → localhost:" + port + ", waiting for URL...");

            // Both streams go through the same parser, because the address may show up on either
            // one; daemon threads end at EOF when the process exits.
            Thread stderrThread = new Thread(
                () -> parseQuickTunnelOutput(process.getErrorStream()),
                "TunnelMC-cf-stderr-" + name
            );
            stderrThread.setDaemon(true);
            stderrThread.start();

            // Also read stdout
            Thread stdoutThread = new Thread(
                () -> parseQuickTunnelOutput(process.getInputStream()),
                "TunnelMC-cf-stdout-" + name
            );
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            // 60s timeout for URL
            scheduleUrlTimeout();

            // launch() does not return until cloudflared exits, including after a kill by the
            // timeout timer. An interrupt here lands in the catch block below.
            int exitCode = process.waitFor();
            // A startTime of -1 marks that no process is running any more.
            startTime = -1L;

            // Only a manual stop counts as a clean exit. Any other exit, including a timeout kill,
            // is treated as a failure.
            if (manualStop.get()) {
                state = State.STOPPED;
                return;
            }

            state     = State.FAILED;
            publicUrl = null;
            log("[WARN] cloudflared process exited with code " + exitCode);
            handleFailure();

        } catch (Exception e) {
            state     = State.FAILED;
            publicUrl = null;
            log("[ERROR] Failed to start cloudflared quick tunnel: " + e.getMessage());
            // Also covers an InterruptedException from waitFor(); handleFailure() is skipped when
            // the stop was requested.
            if (!manualStop.get()) handleFailure();
        }
    }

    /**
     * Reads until EOF. Once publicUrl is set, later lines are only logged and no longer searched.
     */
    private void parseQuickTunnelOutput(InputStream is) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // JSON log line carrying a "url" field
                if (line.contains("\"url\"") && publicUrl == null) {
                    // extractJsonString pulls the "url" value from a JSON log line, which is
                    // accepted only if it is on the quick-tunnel domain. The continue skips both
                    // the fallback and the logging of that line.
                    String url = extractJsonString(line, "url");
                    if (url != null && url.contains("trycloudflare.com")) {
                        onTunnelReady(url);
                        continue;
                    }
                }
                // Fallback: plain-text log containing the URL
                if (publicUrl == null && line.contains("trycloudflare.com")) {
                    for (String part : line.split("\\s+")) {
                        if (part.startsWith("https://") && part.contains("trycloudflare.com")) {
                            onTunnelReady(part.trim());
                            break;
                        }
                    }
                }
                if (!line.isBlank()) plugin.getLogger().info("[TunnelMC/" + name + "] [cf] " + line);
            }
        } catch (IOException ignored) {}
    }

    // -------------------------------------------------------------------------
    // Named tunnel  (Cloudflare account + token required)
    // -------------------------------------------------------------------------

    private void launchNamed() {
        try {
            // A named tunnel gets only the token and no --url. Here --no-autoupdate comes before
            // the tunnel run subcommand.
            ProcessBuilder pb = new ProcessBuilder(
                cfBinary,
                "--no-autoupdate",
                "tunnel", "run",
                "--token", cfToken
            );
            pb.redirectErrorStream(false);
            process   = pb.start();
            startTime = System.currentTimeMillis();

            log("cloudflared named tunnel started, waiting for registration...");

            Thread stderrThread = new Thread(
                () -> parseNamedTunnelStderr(process.getErrorStream()),
                "TunnelMC-cf-stderr-" + name
            );
            stderrThread.setDaemon(true);
            stderrThread.start();

            // Nothing on stdout signals readiness, so it is only logged.
            Thread stdoutThread = new Thread(
                () -> logStream(process.getInputStream()),
                "TunnelMC-cf-stdout-" + name
            );
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            // 60s timeout
            scheduleUrlTimeout();

            int exitCode = process.waitFor();
            startTime = -1L;

            if (manualStop.get()) {
                state = State.STOPPED;
                return;
            }

            state     = State.FAILED;
            publicUrl = null;
            log("[WARN] cloudflared named tunnel process exited with code " + exitCode);
            handleFailure();

        } catch (Exception e) {
            state     = State.FAILED;
            publicUrl = null;
            log("[ERROR] Failed to start cloudflared named tunnel: " + e.getMessage());
            if (!manualStop.get()) handleFailure();
        }
    }

    /**
     * Each non-blank line is logged before it is checked, unlike the quick parser. Readiness comes
     * from a registration or connection line, not from a printed address.
     */
    private void parseNamedTunnelStderr(InputStream is) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.isBlank()) plugin.getLogger().info("[TunnelMC/" + name + "] [cf] " + line);

                if (publicUrl == null) {
                    // Any registration/connection confirmation = tunnel is up
                    if (line.contains("Registered tunnel connection")
                            || line.contains("\"Registered tunnel connection\"")
                            || line.contains("Connection established")) {
                        String url = hostname.isBlank()
                            ? "(hostname not configured — set hostname in config.yml)"
                            : hostname.startsWith("http") ? hostname : "https://" + hostname;
                        onTunnelReady(url);
                    }
                }
            }
        } catch (IOException ignored) {}
    }

    @Override
    protected void onTunnelReady(String url) {
        // Copying the volatile once means the null check and the interrupt act on the same thread
        // object, even if another reader clears the field.
        Thread t = timeoutThread;
        if (t != null) {
            t.interrupt();
            timeoutThread = null;
        }
        super.onTunnelReady(url);
    }

    // -------------------------------------------------------------------------
    // Timeout — fail if no URL appears within 60s
    // -------------------------------------------------------------------------

    // Times out only this launch's own process. Killing it lets launch() handle its exit, so no
    // second process is started beside it; a process that has exited was handled there already.
    private void scheduleUrlTimeout() {
        // The kill needs all four checks to pass after the 60-second sleep. An interrupt from
        // onTunnelReady during the sleep ends the timer silently.
        Process watched = process;
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(60_000);
                if (publicUrl == null && !manualStop.get() && state != State.STOPPED && watched.isAlive()) {
                    log("[ERROR] Timed out waiting for cloudflared URL after 60s.");
                    // The forced kill makes waitFor() in launch return. With manualStop unset,
                    // that leads to the FAILED path and handleFailure().
                    watched.destroyForcibly();
                }
            } catch (InterruptedException ignored) {}
        }, "TunnelMC-cf-timeout-" + name);
        timer.setDaemon(true);
        this.timeoutThread = timer;
        timer.start();
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    private void logStream(InputStream is) {
        // Drains the stream into the server log line by line until EOF; an IOException, such as a
        // closed pipe, just ends the loop.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.isBlank()) plugin.getLogger().info("[TunnelMC/" + name + "] [cf] " + line);
            }
        } catch (IOException ignored) {}
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    public String getCfToken()  { return cfToken; }
    public String getHostname() { return hostname; }
}
