/*
 * Runs TunnelMC through one enable and one disable, each test in its own temporary folder. The
 * first test starts with no config file and checks several things: the bundled config.yml is
 * copied byte for byte, the default password is announced, the dashboard goes out through the
 * auto-dashboard tunnel, and closing stops that tunnel and clears the static instance. The second
 * writes a config first and checks that the file and its password are kept as written.
 */
package dev.spider.tunnelmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.spider.tunnelmc.tunnel.TunnelInstance;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @TempDir Path root;

    @Test
    void firstEnableWritesDefaultConfigExposesDashboardAndDisableStopsAll() throws Exception {
        // No config is written here, so the bundled config.yml applies, without QUICK's settings
        // that turn the dashboard and first-run auto-expose off.
        TestServer s = new TestServer(root).standIns();
        try (s) {
            s.enable();
            try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
                assertEquals(new String(bundled.readAllBytes()), Files.readString(s.dataFolder.resolve("config.yml")));
            }
            assertTrue(s.output().contains("TunnelMC dashboard password is 'changeme'"));
            assertTrue(s.output().contains("TunnelMC v1.0.0 enabled!"));
            assertTrue(s.run("tunnel").contains("TunnelMC Commands"));

            // No tunnels configured: the dashboard goes out through a cloudflared quick tunnel.
            s.awaitState("auto-dashboard", TunnelInstance.State.RUNNING);
            assertEquals("https://local-8090.trycloudflare.com", s.tunnel("auto-dashboard").getPublicUrl());
        }
        // These checks come after the try block, once close() has disabled every plug-in.
        assertEquals(TunnelInstance.State.STOPPED, s.tunnel("auto-dashboard").getState());
        assertTrue(s.output().contains("TunnelMC disabled."));
        assertNull(TunnelMCPlugin.getInstance());
    }

    @Test
    void existingConfigIsLeftAsItIs() throws Exception {
        String yaml = TestServer.QUICK + "# kept\n" + """
                  password: s3cret
                """;
        try (TestServer s = new TestServer(root).config(yaml).enable()) {
            assertEquals(yaml, Files.readString(s.dataFolder.resolve("config.yml")));
            assertEquals("s3cret", s.plugin.getTunnelConfig().getDashboardPassword());
            assertFalse(s.output().contains("'changeme'"));
            assertTrue(s.run("tunnel status").contains("No tunnels configured."));
        }
    }
}
