/*
 * Drives tunnel failures through TestServer and checks how the plugin recovers. A killed process
 * restarts after the restart delay, and stopping and starting during that delay leaves no
 * duplicate process or health thread. Processes that never give a usable URL time out or fail
 * their health check and run at most once each. Repeated failures inside the crash window stop a
 * tunnel until a manual start, and with auto-restart off a failed tunnel stays stopped. processes
 * finds live descendants of the test JVM by text in their command line.
 */
package dev.spider.tunnelmc;

import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.RUNNING;
import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FailureHandlingTest {

    /**
     * An ngrok tunnel with no authtoken, which fails when it starts.
     */
    static final String NO_AUTHTOKEN = """
              - name: bad
                provider: ngrok
                port: 25565
            """;

    @TempDir Path root;

    /** The live processes that this test run started with the given text in their command line. */
    static Stream<ProcessHandle> processes(String command) {
        // Only descendants of this JVM are searched, and a process whose command line cannot be
        // read is treated as "" and matches no command.
        return ProcessHandle.current().descendants()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains(command));
    }

    @Test
    void killedTunnelRestartsAfterRestartDelay() throws Exception {
        // The 3 s restart delay reappears in the awaited log line below.
        String yaml = TestServer.QUICK + "restart-delay-seconds: 3\nhealth-check-interval-seconds: 4\n"
                + "tunnels:\n  - name: dies\n    provider: cloudflared\n    port: 8080\n";
        String ready = "Tunnel READY → https://local-8080.trycloudflare.com";
        try (TestServer s = new TestServer(root).config(yaml).standIns().enable()) {
            s.run("tunnel start dies");
            s.awaitState("dies", RUNNING);
            // A forced kill makes the running tunnel fail.
            processes("cloudflared/cloudflared tunnel").forEach(ProcessHandle::destroyForcibly);
            s.await("Restarting tunnel in 3s... (restart #1)");
            s.await(ready, 2);
            s.awaitState("dies", RUNNING);
            // Exactly one restart has been counted so far.
            assertEquals(1, s.tunnel("dies").getTotalRestarts());

            // Stopped and started again during the restart delay: the pending restart starts no
            // second process, and the killed process's health check ends.
            processes("cloudflared/cloudflared tunnel").forEach(ProcessHandle::destroyForcibly);
            s.await("(restart #2)");
            s.run("tunnel stop dies");
            s.awaitState("dies", STOPPED);
            s.run("tunnel start dies");
            s.await(ready, 3);
            // Five seconds covers the 3 s restart delay and more than one 4 s health-check
            // interval, so a stray restart or a second health thread would show up.
            Thread.sleep(5_000);
            assertEquals(1, processes("cloudflared/cloudflared tunnel").count());
            // A health thread is named TunnelMC-health- followed by the tunnel name, and exactly
            // one must still be alive.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("TunnelMC-health-dies")).count());
        }
    }

    @Test
    void aProcessThatGivesNoWorkingUrlIsKilledAndStartedOnceMore() throws Exception {
        String yaml = TestServer.QUICK + "max-restarts: 0\nhealth-check-interval-seconds: 1\ntunnels:\n"
                + "  - name: quiet\n    provider: ngrok\n    port: 1\n    authtoken: t\n"
                + "  - name: noapi\n    provider: ngrok\n    port: 2\n    authtoken: t\n"
                + "  - name: cf\n    provider: cloudflared\n    port: 3\n";
        // The binaries are rewritten after standIns and before enable, so the scripts below are
        // the ones that run.
        TestServer s = new TestServer(root).config(yaml).standIns();
        // ngrok: on port 1 it prints nothing, on port 2 its URL, and it never serves its API.
        // cloudflared: it fails at its first start, then never prints a URL.
        Files.writeString(s.dataFolder.resolve("ngrok/ngrok"), "#!/bin/sh\n[ \"$2\" = 2 ] && "
                + "echo '{\"msg\":\"started tunnel\",\"url\":\"tcp://local.invalid:2\"}'\nwhile read -r l; do :; done\n");
        Files.writeString(s.dataFolder.resolve("cloudflared/cloudflared"),
                "#!/bin/sh\n[ -e \"$0.ran\" ] || { touch \"$0.ran\"; exit 1; }\nwhile read -r l; do :; done\n");
        try (s) {
            s.enable().run("tunnel start");
            Thread.sleep(40_000);
            // The timer of the first, failed cloudflared launch passes; the second launch's fires.
            s.await("Timed out waiting for cloudflared URL after 60s.");
            s.await("[TunnelMC/cf] Restarting tunnel in 1s... (restart #2)");
            Thread.sleep(2_500);
            // Splitting gives one more piece than there are occurrences, so this asserts exactly
            // one timeout message.
            assertEquals(1, s.output().split("Timed out waiting for cloudflared URL").length - 1);
            s.await("Timed out waiting for ngrok URL.");
            s.await("Health check failed");
            // The trailing space in "ngrok http 1 " keeps it from matching port 2 or a longer
            // number, and each kind of process may be alive at most once.
            for (String command : new String[] {"ngrok http 1 ", "ngrok http 2 ", "cloudflared tunnel"})
                assertTrue(processes(command).count() <= 1, command + " runs more than once");
        }
    }

    @Test
    void repeatedFailuresEndAsCrashLoopUntilAManualStart() throws Exception {
        // With no restart delay, two restarts are allowed within a 10 s window.
        String yaml = TestServer.QUICK + "restart-delay-seconds: 0\nmax-restarts: 2\ncrash-window-seconds: 10\ntunnels:\n" + NO_AUTHTOKEN;
        try (TestServer s = new TestServer(root).config(yaml).standIns().enable()) {
            long started = System.currentTimeMillis();
            s.run("tunnel start bad");
            s.await("Crash loop detected! 2 failures in 10s.");
            assertEquals(STOPPED, s.tunnel("bad").getState());
            // There were two failures but only one restart, because the second failure ended in
            // the crash loop instead.
            assertEquals(1, s.tunnel("bad").getTotalRestarts());

            // A manual start gets a full budget again: one more restart before the next crash loop.
            s.run("tunnel start bad");
            s.await("Crash loop detected!", 2);
            assertEquals(2, s.tunnel("bad").getTotalRestarts());

            // Once the URL poller of the first launch (15 s) has given up, nothing has restarted.
            Thread.sleep(Math.max(0, started + 17_000 - System.currentTimeMillis()));
            assertEquals(STOPPED, s.tunnel("bad").getState());
            assertEquals(2, s.tunnel("bad").getTotalRestarts());
        }
    }

    @Test
    void withoutAutoRestartAFailedTunnelStaysStopped() throws Exception {
        String yaml = TestServer.QUICK + "auto-restart: false\ntunnels:\n" + NO_AUTHTOKEN;
        try (TestServer s = new TestServer(root).config(yaml).standIns().enable()) {
            // The missing authtoken is already warned about when the plugin enables.
            assertTrue(s.output().contains("ngrok v3 requires an authtoken"));
            s.run("tunnel start bad");
            s.await("[ngrok-err] ERROR:  authentication failed");
            s.await("ngrok process exited with code 1");
            s.awaitState("bad", STOPPED);
            // No restart line appears at all.
            assertFalse(s.output().contains("Restarting tunnel"));
        }
    }
}
