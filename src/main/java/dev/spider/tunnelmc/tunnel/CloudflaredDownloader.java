/*
 * Finds or installs the cloudflared executable under the plugin's data folder and records its
 * absolute path in cloudflared.properties, where getBinary reads it. ensureInstalled tries three
 * sources in order: an executable placed by hand at the fixed name, the path recorded by an
 * earlier run, and finally a download. The download picks a release asset by OS and CPU and
 * fetches it with Java HTTP, then wget, then curl. It unpacks .tgz archives with tar, marks the
 * result executable and saves its path. Every step blocks on the network or on child processes,
 * and failures are logged and reported as false rather than thrown.
 */
package dev.spider.tunnelmc.tunnel;

import dev.spider.tunnelmc.TunnelMCPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class CloudflaredDownloader {

    /**
     * The asset name from assetName is appended to this; the system property
     * tunnelmc.cloudflared.download-base replaces it.
     */
    private static final String RELEASES_BASE = "https://github.com/cloudflare/cloudflared/releases/latest/download/";

    private final TunnelMCPlugin plugin;
    private final File cfDir;
    private final File propsFile;

    public CloudflaredDownloader(TunnelMCPlugin plugin) {
        this.plugin = plugin;
        this.cfDir = new File(plugin.getDataFolder(), "cloudflared");
        this.propsFile = new File(cfDir, "cloudflared.properties");
    }

    // ── Public API ────────────────────────────────────────────────────

    public boolean ensureInstalled() {
        String os = detectOS();
        String binaryName = binaryName(os);

        // Manual install: check fixed filename first
        File manual = new File(cfDir, binaryName);
        // A hand-placed binary wins over any recorded path and is written to the properties file
        // so getBinary returns it.
        if (manual.exists() && manual.canExecute()) {
            plugin.getLogger().info("[CloudflaredDownloader] Found existing binary: " + manual.getAbsolutePath());
            saveProps(manual.getAbsolutePath());
            return true;
        }

        // Auto-download installed: read properties
        if (propsFile.exists()) {
            Properties p = loadProps();
            String path = p.getProperty("cloudflared");
            // The recorded path is only checked for existence, not for the execute bit.
            if (path != null && new File(path).exists()) {
                plugin.getLogger().info("[CloudflaredDownloader] cloudflared already installed: " + path);
                return true;
            }
        }

        return download();
    }

    public String getBinary() {
        Properties p = loadProps();
        // Null when no path has ever been saved, since loadProps then yields empty properties.
        return p.getProperty("cloudflared");
    }

    // ── Download ─────────────────────────────────────────────────────

    private boolean download() {
        try {
            cfDir.mkdirs();

            String os   = detectOS();
            String arch = detectArch();
            plugin.getLogger().info("[CloudflaredDownloader] Platform: " + os + "-" + arch);

            String filename = assetName(os, arch);
            // e.g. Linux on amd64 with no override fetches the base followed by
            // "cloudflared-linux-amd64".
            String downloadUrl = System.getProperty("tunnelmc.cloudflared.download-base", RELEASES_BASE) + filename;
            File dest = new File(cfDir, filename);

            plugin.getLogger().info("[CloudflaredDownloader] Downloading from: " + downloadUrl);
            downloadFile(downloadUrl, dest);

            plugin.getLogger().info("[CloudflaredDownloader] Download complete. Extracting...");

            // Bare downloads are renamed to this name, e.g. cloudflared-linux-amd64 becomes
            // cloudflared, so later lookups use the same fixed name as a manual install.
            String binaryName = binaryName(os);
            File binary = new File(cfDir, binaryName);

            // Handle extraction
            if (filename.endsWith(".tgz") || filename.endsWith(".tar.gz")) {
                // Of the assets assetName produces, only the macOS one is a .tgz; the archive is
                // deleted once tar has run.
                extractTgz(dest, cfDir, binaryName);
                dest.delete();
            } else {
                // Direct binary — just rename to correct name
                dest.renameTo(binary);
            }

            // Catches both a failed rename and a tar run that left nothing behind, since neither
            // reports an error here.
            if (!binary.exists()) {
                plugin.getLogger().severe("[CloudflaredDownloader] Binary not found after extraction!");
                return false;
            }

            // Windows runs files by their .exe name, so only other systems need the execute bit.
            if (!os.equals("windows")) {
                binary.setExecutable(true);
            }

            // Saving the path lets the next ensureInstalled skip the download.
            saveProps(binary.getAbsolutePath());
            plugin.getLogger().info("[CloudflaredDownloader] cloudflared installed: " + binary.getAbsolutePath());
            return true;

        } catch (Exception e) {
            // Also reached when every download method has failed, through the exception
            // downloadFile throws.
            plugin.getLogger().severe("[CloudflaredDownloader] Download failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Tries three methods in order and stops at the first that reports success; if none does, it
     * throws.
     */
    private void downloadFile(String url, File dest) throws Exception {
        // Timeout watchdog: warn admin after 30s regardless
        java.util.concurrent.ScheduledExecutorService timer =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        // Fires once, and only if the download is still running after 30 seconds; the finally
        // block cancels it, so fast downloads print nothing.
        timer.schedule(() -> {
            plugin.getLogger().warning("[CloudflaredDownloader] -----------------------------------------------");
            plugin.getLogger().warning("[CloudflaredDownloader] Download is taking longer than 30 seconds!");
            plugin.getLogger().warning("[CloudflaredDownloader] To install cloudflared manually:");
            plugin.getLogger().warning("[CloudflaredDownloader]   1. Download from: https://github.com/cloudflare/cloudflared/releases/latest");
            plugin.getLogger().warning("[CloudflaredDownloader]   2. Place the binary at: plugins/TunnelMC/cloudflared/cloudflared (Linux/macOS)");
            plugin.getLogger().warning("[CloudflaredDownloader]      or plugins/TunnelMC/cloudflared/cloudflared.exe (Windows)");
            plugin.getLogger().warning("[CloudflaredDownloader]   3. Restart — TunnelMC will detect it automatically.");
            plugin.getLogger().warning("[CloudflaredDownloader] -----------------------------------------------");
        }, 30, java.util.concurrent.TimeUnit.SECONDS);

        try {
            if (tryJavaDownload(url, dest)) return;
            if (tryWget(url, dest)) return;
            if (tryCurl(url, dest)) return;
            throw new Exception("All download methods failed. Please install cloudflared manually.");
        } finally {
            // shutdownNow also ends the timer thread, which would otherwise stay alive after each
            // call.
            timer.shutdownNow();
        }
    }

    private boolean tryJavaDownload(String url, File dest) {
        plugin.getLogger().info("[CloudflaredDownloader] Attempting Java native download...");
        HttpURLConnection conn = null;
        try {
            String currentUrl = url;
            int maxRedirects = 10;
            // Post-decrement allows ten requests in total, the final one included; if the tenth
            // still answers with a redirect, the loop ends and the method gives up.
            while (maxRedirects-- > 0) {
                conn = (HttpURLConnection) new URL(currentUrl).openConnection();
                // Redirects are followed by hand below, so each hop is logged and a relative
                // Location can be resolved.
                conn.setInstanceFollowRedirects(false); // handle manually
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(120_000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                conn.setRequestProperty("Accept", "*/*");
                conn.connect();

                int status = conn.getResponseCode();
                plugin.getLogger().info("[CloudflaredDownloader] HTTP " + status + " from: " + currentUrl);

                // 301, 302, 307 and 308 are treated alike: the body is ignored and the next
                // request goes to Location.
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == 307 || status == 308) {
                    // Follow redirect
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    // Cleared so the finally block does not disconnect this connection a second
                    // time.
                    conn = null;
                    if (location == null || location.isEmpty()) return false;
                    if (!location.startsWith("http")) {
                        location = new URL(new URL(currentUrl), location).toString();
                    }
                    plugin.getLogger().info("[CloudflaredDownloader] Redirecting to: " + location);
                    currentUrl = location;
                    continue;
                }

                // Any other status, such as 404, ends this method so wget and curl get their turn.
                if (status != 200) {
                    plugin.getLogger().warning("[CloudflaredDownloader] Unexpected HTTP status: " + status);
                    conn.disconnect();
                    return false;
                }

                // The value is -1 when the server sends no length, which turns off progress
                // logging below.
                long total = conn.getContentLengthLong();
                long downloaded = 0;
                long lastLog = System.currentTimeMillis();

                try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
                     FileOutputStream fos = new FileOutputStream(dest)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        downloaded += n;
                        long now = System.currentTimeMillis();
                        // Progress is logged at most every five seconds; e.g. 10240 KB of 20480 KB
                        // prints 50%.
                        if (total > 0 && now - lastLog >= 5_000) {
                            int pct = (int) (downloaded * 100 / total);
                            plugin.getLogger().info("[CloudflaredDownloader] Progress: " + pct + "% (" + (downloaded / 1024) + " KB / " + (total / 1024) + " KB)");
                            lastLog = now;
                        }
                    }
                }

                conn.disconnect();
                // An empty body counts as failure.
                if (dest.exists() && dest.length() > 0) {
                    plugin.getLogger().info("[CloudflaredDownloader] Downloaded via Java HTTP (" + (dest.length() / 1024) + " KB).");
                    return true;
                }
                return false;
            }
            plugin.getLogger().warning("[CloudflaredDownloader] Too many redirects.");
            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("[CloudflaredDownloader] Java download failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // Removes a partial file so none is left behind for the next method.
            if (dest.exists()) dest.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private boolean tryWget(String url, File dest) {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "wget", "-q", "-O", dest.getAbsolutePath(), url);
            // Output is merged and drained so the child cannot stall on a full pipe before waitFor
            // returns.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Drain output
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            int exit = p.waitFor();
            // A non-zero exit, such as after a server error, returns false without a log line.
            if (exit == 0 && dest.exists() && dest.length() > 0) {
                plugin.getLogger().info("[CloudflaredDownloader] Downloaded via wget.");
                return true;
            }
        } catch (Exception e) {
            // Reached when the process cannot start, for instance when wget is not on the PATH.
            plugin.getLogger().info("[CloudflaredDownloader] wget unavailable, trying curl...");
        }
        return false;
    }

    private boolean tryCurl(String url, File dest) {
        try {
            // -f makes curl exit non-zero on HTTP errors and -L follows redirects, so the same
            // exit and size checks as for wget apply.
            ProcessBuilder pb = new ProcessBuilder(
                "curl", "-f", "-L", "-o", dest.getAbsolutePath(), url);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            int exit = p.waitFor();
            if (exit == 0 && dest.exists() && dest.length() > 0) {
                plugin.getLogger().info("[CloudflaredDownloader] Downloaded via curl.");
                return true;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[CloudflaredDownloader] curl unavailable either.");
        }
        return false;
    }

    // ── Extraction ───────────────────────────────────────────────────

    private void extractTgz(File archive, File destDir, String targetFile)
            throws IOException, InterruptedException {
        // Use tar (Linux/macOS)
        ProcessBuilder pb = new ProcessBuilder("tar", "xzf",
            archive.getAbsolutePath(), "-C", destDir.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        // tar's exit code is not checked; success is judged only by whether the binary turns up.
        p.waitFor();

        // The extracted binary may be nested; find it
        File binary = new File(destDir, targetFile);
        // If the archive unpacked into a subfolder, the first subfolder holding the binary name
        // has it moved up, and that subfolder is deleted.
        if (!binary.exists()) {
            // Search for it
            File[] files = destDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        File nested = new File(f, targetFile);
                        if (nested.exists()) {
                            nested.renameTo(binary);
                            deleteDir(f);
                            break;
                        }
                    } else if (f.getName().equals(targetFile) && !f.equals(binary)) {
                        f.renameTo(binary);
                        break;
                    }
                }
            }
        }
    }

    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        // Depth-first, so contents go before their directory, since File.delete removes only empty
        // directories.
        if (files != null) for (File f : files) { if (f.isDirectory()) deleteDir(f); else f.delete(); }
        dir.delete();
    }

    // ── Platform detection ───────────────────────────────────────────

    private String detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Anything not matched here, such as FreeBSD, is treated as linux.
        if (os.contains("win")) return "windows";
        if (os.contains("mac") || os.contains("darwin")) return "darwin";
        return "linux";
    }

    private String detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Only these two names map to arm64; every other architecture, 32-bit x86 included, gets
        // the amd64 asset.
        if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
        return "amd64";
    }

    private String binaryName(String os) {
        return os.equals("windows") ? "cloudflared.exe" : "cloudflared";
    }

    private String assetName(String os, String arch) {
        // The Windows and Linux assets are bare executables; only the darwin asset is an archive.
        return switch (os) {
            case "windows" -> "cloudflared-windows-" + arch + ".exe";
            case "darwin"  -> "cloudflared-darwin-" + arch + ".tgz";
            default        -> "cloudflared-linux-" + arch;
        };
    }

    // ── Properties ───────────────────────────────────────────────────

    private Properties loadProps() {
        Properties p = new Properties();
        // A missing or unreadable file gives empty properties, so lookups return null.
        if (propsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propsFile)) { p.load(fis); }
            catch (IOException ignored) {}
        }
        return p;
    }

    private void saveProps(String binaryPath) {
        Properties p = new Properties();
        p.setProperty("cloudflared", binaryPath);
        // Rewrites the whole file with this single key; a failed write is only logged, so the next
        // start searches again.
        try (FileOutputStream fos = new FileOutputStream(propsFile)) {
            p.store(fos, "TunnelMC cloudflared binary path");
        } catch (IOException e) {
            plugin.getLogger().warning("[CloudflaredDownloader] Failed to save properties: " + e.getMessage());
        }
    }
}
