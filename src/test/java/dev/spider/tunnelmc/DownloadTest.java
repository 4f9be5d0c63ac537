/*
 * Tests the tunnel download command in two ways. In one, binaries are already in place: the
 * download reports finding the existing ngrok, and the command gives usage and unknown-provider
 * replies. In the other, system properties point both download bases at a local HttpServer that
 * redirects /latest/ paths to /files/ and serves an ngrok .tgz or a plain cloudflared file. That
 * test checks that both end up installed and executable and that no archive is left behind.
 */
package dev.spider.tunnelmc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {

    @TempDir Path root;

    @Test
    void placedBinaryIsFound() throws Exception {
        try (TestServer s = new TestServer(root).config(TestServer.QUICK).standIns().enable()) {
            // The provider name is given in upper case and is still accepted.
            assertTrue(s.run("tunnel download NGROK").contains("Downloading ngrok... check console for progress."));
            s.await("ngrok downloaded successfully!");
            assertTrue(s.output().contains("Found existing ngrok binary"));
            assertTrue(s.run("tunnel download").contains("Usage: /tunnel download <ngrok|cloudflared>"));
            assertTrue(s.run("tunnel download frp").contains("Unknown provider."));
        }
    }

    /** A local server redirects to the files: an ngrok .tgz and a plain cloudflared binary. */
    @Test
    void downloadsRedirectedArchiveAndBinaryAndInstallsThem() throws Exception {
        Path pkg = Files.createDirectories(root.resolve("pkg"));
        // The stubs/ngrok script is packed with tar into a .tgz so the plugin has to extract it.
        Files.copy(Path.of("stubs/ngrok"), pkg.resolve("ngrok"));
        // An exit code of 0 from tar confirms the archive was made before its bytes are read.
        assertEquals(0, new ProcessBuilder("tar", "czf", "ngrok.tgz", "ngrok").directory(pkg.toFile()).start().waitFor());
        byte[] tgz = Files.readAllBytes(pkg.resolve("ngrok.tgz"));
        byte[] cloudflared = Files.readAllBytes(Path.of("stubs/cloudflared"));

        // Port 0 lets the system pick a free port, which is read back later with getAddress.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/latest/")) {
                // /latest/x redirects to /files/x, so the plugin has to follow a 302.
                ex.getResponseHeaders().set("Location", path.replace("/latest/", "/files/"));
                ex.sendResponseHeaders(302, -1);
            } else {
                // Any path ending in .tgz gets the archive, and every other path gets the
                // cloudflared bytes.
                byte[] body = path.endsWith(".tgz") ? tgz : cloudflared;
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        files.start();
        String base = "http://127.0.0.1:" + files.getAddress().getPort() + "/latest/";
        // setProperty returns the previous value, which finally restores, and both bases point at
        // the same server.
        String ngrokBase = System.setProperty("tunnelmc.ngrok.download-base", base);
        String cfBase = System.setProperty("tunnelmc.cloudflared.download-base", base);
        try (TestServer s = new TestServer(root.resolve("server")).config(TestServer.QUICK).enable()) {
            s.run("tunnel download ngrok");
            s.await("ngrok downloaded successfully!");
            s.run("tunnel download cloudflared");
            s.await("cloudflared downloaded successfully!");
            // The plugin logs the redirect it followed from the base URL.
            assertTrue(s.output().contains("HTTP 302 from: " + base));

            Path ngrok = s.dataFolder.resolve("ngrok/ngrok");
            assertArrayEquals(Files.readAllBytes(pkg.resolve("ngrok")), Files.readAllBytes(ngrok));
            assertTrue(Files.isExecutable(ngrok));
            try (var left = Files.list(ngrok.getParent())) {
                // No .tgz is left beside the extracted binary.
                assertFalse(left.anyMatch(p -> p.toString().endsWith(".tgz")));
            }
            Path cf = s.dataFolder.resolve("cloudflared/cloudflared");
            assertArrayEquals(cloudflared, Files.readAllBytes(cf));
            assertTrue(Files.isExecutable(cf));
        } finally {
            System.setProperty("tunnelmc.ngrok.download-base", ngrokBase);
            System.setProperty("tunnelmc.cloudflared.download-base", cfBase);
            files.stop(0);
        }
    }
}
