/*
 * Checks that starting a cloudflared tunnel on port 3000, while a second plug-in named NodeRunner
 * is loaded, makes the console print the tunnel's public URL and then a line tagged NodeRunner
 * that names that URL as NodeRunner's dashboard.
 */
package dev.spider.tunnelmc;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnReadyTest {

    /** A plug-in named NodeRunner whose dashboard is on port 3000, as TunnelInstance reads it. */
    public static class NodeRunner extends JavaPlugin {
        public NodeConfig getNodeConfig() { return new NodeConfig(); }
    }

    public static class NodeConfig {
        public boolean isDashboardEnabled() { return true; }
        public int getDashboardPort() { return 3000; }
    }

    @TempDir Path root;

    @Test
    void readyTunnelNotifiesConsoleAndSuggestsNodeRunnerDashboard() throws Exception {
        Path nodeRunner = Files.createDirectories(root.resolve("NodeRunner"));
        // This plugin.yml names the nested NodeRunner class as main. loadPlugin's class loader
        // finds that class through its parent among the test classes, and the plug-in's data
        // folder becomes plugins/NodeRunner.
        Files.writeString(nodeRunner.resolve("plugin.yml"),
                "name: NodeRunner\nversion: 1\nmain: " + NodeRunner.class.getName() + "\n");
        String yaml = TestServer.QUICK + "tunnels:\n  - name: node\n    provider: cloudflared\n    port: 3000\n";
        TestServer s = new TestServer(root).config(yaml).standIns();
        // NodeRunner is loaded before s.enable() loads TunnelMC, so enablePlugins enables it
        // first.
        s.server.loadPlugin(nodeRunner.toFile());
        try (s) {
            s.enable();
            s.run("tunnel start node");
            s.await("[TunnelMC] [node] localhost:3000 → https://local-3000.trycloudflare.com");
            s.await("[NodeRunner] This tunnel is exposing NodeRunner's dashboard → https://local-3000.trycloudflare.com");
        }
    }
}
