/*
 * Drives the tunnel command through the console server's dispatch, both as the console and as a
 * sender with no permissions. The two configured tunnels run the ngrok and cloudflared programs
 * that standIns copies into the data folder. Tunnels start and stop on other threads, so the tests
 * wait on printed text or tunnel states with TestServer's 30-second polling. A command's reply is
 * the output printed while it ran.
 */
package dev.spider.tunnelmc;

import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.RUNNING;
import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunnelCommandTest {

    /**
     * QUICK comes first, then a one-second health check, then the mc tunnel (ngrok, TCP 25565) and
     * the web tunnel (cloudflared, 8080).
     */
    static final String TWO_TUNNELS = TestServer.QUICK + "health-check-interval-seconds: 1\n" + TestServer.TWO_TUNNELS;
    static final String MC_URL = "tcp://us.tcp.ngrok.invalid:25565";
    static final String WEB_URL = "https://local-8080.trycloudflare.com";

    @TempDir Path root;

    @Test
    void startUrlStatusStopAndRestartOneAndAll() throws Exception {
        try (TestServer s = new TestServer(root).config(TWO_TUNNELS).standIns().enable()) {
            // Before any start, url shows the tunnel's state where the address would be.
            assertTrue(s.run("tunnel url mc").contains("[mc] localhost:25565 → STOPPED"));

            assertTrue(s.run("tunnel start mc").contains("Starting tunnel mc..."));
            s.awaitState("mc", RUNNING);
            // Starting mc leaves a per-tunnel ngrok-mc.yml in the ngrok folder, and it sets
            // web_addr to localhost:4040.
            assertTrue(Files.readString(s.dataFolder.resolve("ngrok/ngrok-mc.yml")).contains("web_addr: localhost:4040"));
            assertTrue(s.run("tunnel url mc").contains("[mc] localhost:25565 → " + MC_URL));
            assertTrue(s.run("tunnel start mc").contains("Tunnel mc is already running."));
            String status = s.run("tunnel status");
            assertTrue(status.contains("mc  [ngrok]  RUNNING  :25565 → " + MC_URL + " (up "), status);
            assertTrue(status.contains("web  [cf]  STOPPED  :8080 → N/A"), status);

            assertTrue(s.run("tunnel stop mc").contains("Stopping tunnel mc..."));
            s.awaitState("mc", STOPPED);
            assertTrue(s.run("tunnel stop mc").contains("Tunnel mc is already stopped."));

            // With no name, start, url, restart and stop each act on both configured tunnels.
            s.run("tunnel start");
            s.awaitState("mc", RUNNING);
            s.awaitState("web", RUNNING);
            String urls = s.run("tunnel url");
            assertTrue(urls.contains(MC_URL) && urls.contains(WEB_URL), s.output());

            s.run("tunnel restart web");
            // await counts over the whole output. Web printed READY once after the start-all, so 2
            // means the restart of web came up. The restart of all then brings mc to 3 (start mc,
            // start all, restart all) and web to 3.
            s.await("Tunnel READY → " + WEB_URL, 2);
            s.run("tunnel restart");
            s.await("Tunnel READY → " + MC_URL, 3);
            s.await("Tunnel READY → " + WEB_URL, 3);
            // Health checks of the ngrok API (every second) found nothing wrong meanwhile.
            assertEquals(RUNNING, s.tunnel("mc").getState());

            s.run("tunnel stop");
            s.awaitState("mc", STOPPED);
            s.awaitState("web", STOPPED);

            for (String sub : new String[] {"start", "stop", "restart", "url"})
                assertTrue(s.run("tunnel " + sub + " nope").contains("Unknown tunnel: nope"));
        }
    }

    @Test
    void autoStartAfterDelayThenReloadPicksUpEditedConfig() throws Exception {
        // Flagged and named have per-tunnel auto-start and idle has none. startup-delay-seconds
        // makes starting wait one second, which the Waiting line shows.
        String yaml = TestServer.QUICK + """
                startup-delay-seconds: 1
                tunnels:
                  - name: flagged
                    provider: cloudflared
                    port: 8081
                    auto-start: true
                  - name: named
                    provider: cloudflared
                    port: 8082
                    token: abc
                    hostname: play.example.com
                    auto-start: true
                  - name: idle
                    provider: cloudflared
                    port: 8083
                """;
        try (TestServer s = new TestServer(root).config(yaml).standIns().enable()) {
            s.await("Waiting 1s before starting tunnels...");
            s.awaitState("flagged", RUNNING);
            s.awaitState("named", RUNNING);
            // With a token and a hostname, the public URL comes from the hostname.
            assertEquals("https://play.example.com", s.tunnel("named").getPublicUrl());
            assertEquals(STOPPED, s.tunnel("idle").getState());

            // Global auto-start starts every tunnel, including one added to the file.
            Files.writeString(s.dataFolder.resolve("config.yml"), yaml.replace("startup-delay-seconds: 1", "auto-start: true")
                    + "  - name: added\n    provider: cloudflared\n    port: 8084\n");
            // Before this reload, the file was rewritten: the delay line became top-level
            // auto-start: true, and a fourth tunnel was appended. Reload must therefore reread the
            // file and also start idle and the new added tunnel.
            assertTrue(s.run("tunnel reload").contains("Reloading config and tunnels..."));
            s.await("Reload complete.");
            for (String name : new String[] {"flagged", "named", "idle", "added"}) s.awaitState(name, RUNNING);
        }
    }

    @Test
    void helpPermissionAndTabCompletion() throws Exception {
        // standIns is not called here, so no tunnel program is in place. Nothing in this test
        // starts a tunnel.
        try (TestServer s = new TestServer(root).config(TWO_TUNNELS).enable()) {
            assertTrue(s.run("tunnel").contains("TunnelMC Commands"));
            assertTrue(s.run("tunnel bogus").contains("/tunnel reload"));
            assertTrue(s.run("tunnel dashboard").contains("Dashboard is not enabled"));

            // A line ending in Tab prints the completions joined by spaces. For st these are
            // start, stop and status, in that order.
            assertEquals("start stop status", s.run("tunnel st\t").strip());
            assertEquals("mc web", s.run("tunnel stop \t").strip());
            assertEquals("cloudflared", s.run("tunnel download C\t").strip());
            // After status, completion offers nothing, so the printed line is blank.
            assertEquals("", s.run("tunnel status x\t").strip());

            List<String> told = new ArrayList<>();
            // This sender denies every permission and records what it is told. That lets the test
            // check the refusal text with its § colour codes, which the console sender strips
            // before printing.
            CommandSender player = new CommandSender() {
                @Override public void sendMessage(String message) { told.add(message); }
                @Override public boolean hasPermission(String permission) { return false; }
            };
            s.server.dispatch(player, "tunnel start mc");
            assertEquals(List.of("§8[§bTunnelMC§8] §r§cYou don't have permission to use this command."), told);
            assertEquals(STOPPED, s.tunnel("mc").getState());
            assertTrue(s.run("tunnel st\t").contains("start"));
            int before = s.output().length();
            // The same prefix that gives the console start prints an empty line for the denied
            // sender.
            s.server.dispatch(player, "tunnel st\t");
            assertEquals("", s.output().substring(before).strip());
        }
    }
}
