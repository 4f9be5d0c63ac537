package dev.spider.tunnelmc;

import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.RUNNING;
import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FailureHandlingTest {

    static final String NO_AUTHTOKEN = """
              - name: bad
                provider: ngrok
                port: 25565
            """;

    @TempDir Path root;

    @Test
    void killedTunnelRestartsAfterRestartDelay() throws Exception {
        String yaml = TestServer.QUICK + "tunnels:\n  - name: web\n    provider: cloudflared\n    port: 8080\n";
        try (TestServer s = new TestServer(root).config(yaml).standIns().enable()) {
            s.run("tunnel start web");
            s.awaitState("web", RUNNING);
            ProcessHandle.current().descendants()
                    .filter(p -> p.info().commandLine().orElse("").contains("cloudflared/cloudflared tunnel"))
                    .forEach(ProcessHandle::destroyForcibly);
            s.await("Restarting tunnel in 1s... (restart #1)");
            s.await("Tunnel READY → https://local-8080.trycloudflare.com", 2);
            s.awaitState("web", RUNNING);
            assertEquals(1, s.tunnel("web").getTotalRestarts());
        }
    }

    @Test
    void repeatedFailuresEndAsCrashLoopUntilAManualStart() throws Exception {
        String yaml = TestServer.QUICK + "restart-delay-seconds: 0\nmax-restarts: 2\ncrash-window-seconds: 10\ntunnels:\n" + NO_AUTHTOKEN;
        try (TestServer s = new TestServer(root).config(yaml).standIns().enable()) {
            long started = System.currentTimeMillis();
            s.run("tunnel start bad");
            s.await("Crash loop detected! 2 failures in 10s.");
            assertEquals(STOPPED, s.tunnel("bad").getState());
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
            assertTrue(s.output().contains("ngrok v3 requires an authtoken"));
            s.run("tunnel start bad");
            s.await("[ngrok-err] ERROR:  authentication failed");
            s.await("ngrok process exited with code 1");
            s.awaitState("bad", STOPPED);
            assertFalse(s.output().contains("Restarting tunnel"));
        }
    }
}
