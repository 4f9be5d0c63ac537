/*
 * Tests the dashboard end to end with java.net.http against a TestServer. Its config puts the
 * dashboard on a freshly chosen port with the password secret, followed by TestServer.TWO_TUNNELS.
 * The helpers send Basic auth as user admin and turn a non-null form into a form-encoded POST. The
 * tests cover the 401 gate, the status JSON, start, stop, restart and download, add, edit and
 * delete as saved to config.yml, settings validation, and a port already in use.
 */
package dev.spider.tunnelmc;

import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.RUNNING;
import static dev.spider.tunnelmc.tunnel.TunnelInstance.State.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.spider.tunnelmc.config.PluginConfig;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardServerTest {

    @TempDir Path root;
    /**
     * A new port is chosen before each test, and the dashboard binds that number.
     */
    int port;
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void freePort() throws Exception {
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // the port free for the dashboard.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    /**
     * Beyond the dashboard block, TWO_TUNNELS supplies mc on ngrok port 25565 and web on
     * cloudflared, as the status checks show.
     */
    String config() {
        return """
                dashboard:
                  port: %d
                  password: secret
                  auto-expose-on-first-run: false
                """.formatted(port) + TestServer.TWO_TUNNELS;
    }

    /**
     * A null password sends no Authorization header, and a null form makes a GET, while any other
     * form, even an empty one, makes a POST.
     */
    HttpResponse<String> request(String password, String path, String form) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // The user name is always admin, which the server ignores.
        if (password != null) req.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
        if (form != null) req.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String form) throws Exception {
        return request("secret", path, form);
    }

    String status() throws Exception {
        return request("secret", "/api/status", null).body();
    }

    @Test
    void everyRequestNeedsThePasswordAndDisableFreesThePort() throws Exception {
        try (TestServer s = new TestServer(root).config(config()).enable()) {
            // The test waits for the log line so that no request is sent before the listener is
            // up.
            s.await("Dashboard running at http://127.0.0.1:" + port + "/");
            HttpResponse<String> none = request(null, "/", null);
            assertEquals(401, none.statusCode());
            // A 401 has no body because the server sends its length as -1.
            assertEquals("", none.body());
            assertEquals(401, request("wrong", "/api/status", null).statusCode());
            // A wrong password on a POST is refused before the form is read, so mc still exists
            // afterwards.
            assertEquals(401, request("wrong", "/api/delete", "name=mc").statusCode());
            assertTrue(s.tunnel("mc") != null);

            HttpResponse<String> page = request("secret", "/", null);
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<title>TunnelMC</title>"));
        }
        // Once the block has closed the server, nothing listens on the port any more.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void statusListsTunnelsAndTheyStartAndStop() throws Exception {
        try (TestServer s = new TestServer(root).config(config()).standIns().enable()) {
            String status = status();
            // The key order follows statusJson, and a stopped tunnel shows a null url, a startTime
            // of -1 and an uptime of N/A.
            assertTrue(status.startsWith("{\"tunnels\":[{\"name\":\"mc\",\"provider\":\"ngrok\",\"port\":25565,"
                    + "\"state\":\"STOPPED\",\"url\":null,\"startTime\":-1,\"uptime\":\"N/A\",\"restarts\":0,"
                    + "\"auto-start\":false,\"protocol\":\"tcp\",\"region\":\"us\"},{\"name\":\"web\""), status);
            // web is a cloudflared quick tunnel with an empty hostname and is the last entry of
            // the tunnels array.
            assertTrue(status.contains("\"quick\":true,\"hostname\":\"\"}],\"ngrokInstalled\":"), status);
            assertTrue(status.contains("\"settings\":{\"auto-start\":false,\"startup-delay-seconds\":0,"), status);

            // The 202 only acknowledges the request, and awaitState waits for the async start to
            // finish.
            assertEquals(202, post("/api/start", "name=web").statusCode());
            s.awaitState("web", RUNNING);
            assertTrue(status().contains("\"state\":\"RUNNING\",\"url\":\"https://local-8080.trycloudflare.com\""));
            assertEquals(202, post("/api/restart", "name=web").statusCode());
            s.await("Tunnel READY → https://local-8080.trycloudflare.com", 2);
            assertEquals(202, post("/api/stop", "name=web").statusCode());
            s.awaitState("web", STOPPED);
            // An unknown name is caught before anything is scheduled and gets a 404.
            assertEquals(404, post("/api/start", "name=nope").statusCode());

            // The download runs synchronously, so ngrokInstalled is already true in the next
            // status.
            assertEquals(200, post("/api/download", "which=ngrok").statusCode());
            assertTrue(status().contains("\"ngrokInstalled\":true"));
            // An unknown value of which throws IllegalArgumentException, which gives a 400.
            assertEquals(400, post("/api/download", "which=other").statusCode());
        }
    }

    @Test
    void addEditAndDeleteSaveConfig() throws Exception {
        try (TestServer s = new TestServer(root).config(config()).standIns().enable()) {
            Path file = s.dataFolder.resolve("config.yml");
            // A name, a provider, a port and auto-start are enough to add a cloudflared tunnel.
            HttpResponse<String> added = post("/api/add", "name=site&provider=cloudflared&port=3000&auto-start=true");
            assertEquals(200, added.statusCode(), added.body());
            assertTrue(status().contains("{\"name\":\"site\",\"provider\":\"cloudflared\",\"port\":3000,"));
            assertTrue(Files.readString(file).contains("name: site"));

            // The file is snapshotted so the test can prove that none of the failing requests
            // below changes config.yml.
            String saved = Files.readString(file);
            // SITE clashes with the existing site, so names compare without regard to case.
            assertEquals(409, post("/api/add", "name=SITE&provider=ngrok&port=1").statusCode());
            HttpResponse<String> badPort = post("/api/add", "name=other&port=abc");
            assertEquals(400, badPort.statusCode());
            assertEquals("Port must be a number.", badPort.body());
            // The + decodes to a space, which trims to an empty name.
            assertEquals(400, post("/api/add", "name=+&port=1").statusCode());
            // Renaming site onto mc is refused with a 409.
            assertEquals(409, post("/api/edit", "old-name=site&name=mc&port=1").statusCode());
            assertEquals(404, post("/api/edit", "old-name=nope&name=x&port=1").statusCode());
            // Calling the manager directly with MC shows that the case-insensitive clash holds
            // there too.
            assertFalse(s.plugin.getTunnelManager().editTunnel("site", new PluginConfig.TunnelEntry(
                    "MC", 1, PluginConfig.Provider.CLOUDFLARED, "http", "", "us", "", "", false)));
            assertEquals(25565, s.tunnel("mc").getPort());
            assertEquals(saved, Files.readString(file));

            // A blank authtoken keeps the tunnel's own.
            assertEquals(200, post("/api/edit", "old-name=mc&name=minecraft&provider=ngrok&port=25566&protocol=tcp").statusCode());
            // Since the form sent no authtoken, mc's own authtoken, token, is written back under
            // the new name.
            String edited = Files.readString(file);
            assertTrue(edited.contains("name: minecraft") && edited.contains("port: 25566")
                    && edited.contains("authtoken: token") && !edited.contains("name: mc\n"), edited);
            // After the rename the old name no longer resolves.
            assertNull(s.tunnel("mc"));

            assertEquals(200, post("/api/delete", "name=site").statusCode());
            // A second delete of the same name finds nothing and gets a 404.
            assertEquals(404, post("/api/delete", "name=site").statusCode());
            assertFalse(Files.readString(file).contains("name: site"));
            assertFalse(status().contains("\"site\""));
        }
    }

    @Test
    void settingsAreSavedAndReadBack() throws Exception {
        try (TestServer s = new TestServer(root).config(config()).enable()) {
            Path file = s.dataFolder.resolve("config.yml");
            // max-restarts=lots fails validation, so auto-restart=false in the same request is not
            // applied either.
            assertEquals(400, post("/api/settings", "auto-restart=false&max-restarts=lots").statusCode());
            assertTrue(s.plugin.getTunnelConfig().isAutoRestart());

            assertEquals(200, post("/api/settings", "auto-restart=false&max-restarts=3&default-region=eu").statusCode());
            String saved = Files.readString(file);
            assertTrue(saved.contains("auto-restart: false") && saved.contains("max-restarts: 3")
                    && saved.contains("default-region: eu"), saved);
            assertFalse(s.plugin.getTunnelConfig().isAutoRestart());
            assertEquals(3, s.plugin.getTunnelConfig().getMaxRestarts());
            assertEquals("eu", s.plugin.getTunnelConfig().getDefaultRegion());
        }
    }

    @Test
    void portInUseLeavesThePluginEnabled() throws Exception {
        try (ServerSocket taken = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
             TestServer s = new TestServer(root).config(config()).enable()) {
            assertTrue(s.output().contains("Dashboard could not listen on 127.0.0.1:" + port));
            // The plugin stays enabled, and its commands still work with no dashboard.
            assertTrue(s.plugin.isEnabled());
            assertTrue(s.run("tunnel status").contains("mc  [ngrok]  STOPPED"));
        }
    }
}
