package dev.spider.tunnelmc;

import static org.junit.jupiter.api.Assertions.fail;

import dev.spider.tunnelmc.tunnel.TunnelInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.ConsoleServer;

/**
 * The stand-in server in a temporary folder, loading the plug-in from target/classes through its
 * plugin.yml as the console program loads a jar. Everything the server prints is kept.
 */
final class TestServer implements AutoCloseable {

    /** Short delays, no dashboard and no first-run auto-expose unless a test asks for them. */
    static final String QUICK = """
            restart-delay-seconds: 1
            dashboard:
              enabled: false
              auto-expose-on-first-run: false
            """;

    static final String TWO_TUNNELS = """
            tunnels:
              - name: mc
                provider: ngrok
                port: 25565
                protocol: tcp
                authtoken: token
              - name: web
                provider: cloudflared
                port: 8080
            """;

    final ConsoleServer server;
    final Path dataFolder;
    TunnelMCPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    TestServer(Path root) {
        server = new ConsoleServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        dataFolder = root.resolve("plugins/TunnelMC");
    }

    TestServer config(String yaml) throws IOException {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), yaml);
        return this;
    }

    /** Places stubs/ngrok and stubs/cloudflared where the plug-in looks for a manual install. */
    TestServer standIns() throws IOException {
        for (String name : new String[] {"ngrok", "cloudflared"}) {
            Path dir = Files.createDirectories(dataFolder.resolve(name));
            Files.copy(Path.of("stubs", name), dir.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
        }
        return this;
    }

    TestServer enable() throws Exception {
        plugin = (TunnelMCPlugin) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
        return this;
    }

    /** Runs a console line and returns what was printed meanwhile. */
    String run(String line) {
        int from = output().length();
        server.dispatch(server.getConsoleSender(), line);
        return output().substring(from);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Waits until the output holds the text at least the given number of times. */
    void await(String text, int times) {
        until(() -> output().split(java.util.regex.Pattern.quote(text), -1).length - 1 >= times,
                "\"" + text + "\" printed " + times + " time(s)");
    }

    void await(String text) {
        await(text, 1);
    }

    TunnelInstance tunnel(String name) {
        return plugin.getTunnelManager().getTunnel(name);
    }

    void awaitState(String name, TunnelInstance.State state) {
        until(() -> tunnel(name) != null && tunnel(name).getState() == state, name + " " + state);
    }

    void until(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what + ". Output:\n" + output());
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Override
    public void close() {
        server.disablePlugins();
    }
}
