/*
 * Makes sure an ngrok executable exists in an "ngrok" directory under the plugin data folder, and
 * records its absolute path in ngrok.properties, which getNgrokBinary() reads.
 * ensureNgrokInstalled() checks for a binary placed there by hand, then the saved path, and only
 * then downloads. A download picks an archive name from the detected OS and CPU. It tries Java
 * HTTP, then wget, then curl, extracts only the binary (zip in-process, tgz through tar), deletes
 * the archive and marks the file executable outside Windows. Failures are logged and returned as
 * false, not thrown.
 */
package dev.spider.tunnelmc.tunnel;

import dev.spider.tunnelmc.TunnelMCPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the ngrok binary for the current OS/arch.
 */
public class NgrokDownloader {

    /**
     * Default download base; the system property tunnelmc.ngrok.download-base replaces it.
     */
    private static final String DOWNLOAD_BASE = "https://bin.equinox.io/c/bNyj1mQVY4c/";

    private final TunnelMCPlugin plugin;
    private final File ngrokDir;
    private final File propsFile;

    public NgrokDownloader(TunnelMCPlugin plugin) {
        this.plugin    = plugin;
        // This one directory holds the binary, the downloaded archive and the properties file.
        this.ngrokDir  = new File(plugin.getDataFolder(), "ngrok");
        this.propsFile = new File(ngrokDir, "ngrok.properties");
    }

    /** Returns true if a binary was found or downloaded successfully. */
    public boolean ensureNgrokInstalled() {
        String os = detectOS();
        String binaryName = os.equals("windows") ? "ngrok.exe" : "ngrok";
        File manual = new File(ngrokDir, binaryName);

        // 1. Look for a manually placed binary
        if (manual.exists() && manual.canExecute()) {
            plugin.getLogger().info("[NgrokDownloader] Found existing ngrok binary: " + manual.getAbsolutePath());
            saveProps(manual.getAbsolutePath());
            return true;
        }

        // 2. Check the saved binary path
        if (propsFile.exists()) {
            Properties p = loadProps();
            String path = p.getProperty("ngrok");
            if (path != null && new File(path).exists()) {
                plugin.getLogger().info("[NgrokDownloader] ngrok already installed: " + path);
                return true;
            }
        }

        // 3. Attempt automatic download
        return downloadNgrok();
    }

    /**
     * Returns null when the properties file is missing, unreadable or lacks the key, for example
     * before ensureNgrokInstalled() has succeeded.
     */
    public String getNgrokBinary() {
        Properties p = loadProps();
        return p.getProperty("ngrok");
    }

    // -------------------------------------------------------------------------

    private boolean downloadNgrok() {
        try {
            // The result of mkdirs() is ignored; a missing directory shows up later as a write
            // exception, caught below.
            ngrokDir.mkdirs();

            String os   = detectOS();
            String arch = detectArch();
            plugin.getLogger().info("[NgrokDownloader] Detected platform: " + os + "-" + arch);

            // Examples: Windows on amd64 gives "ngrok-v3-stable-windows-amd64.zip"; Linux on
            // aarch64 gives "ngrok-v3-stable-linux-arm64.tgz". Any OS other than windows or darwin
            // gets the linux tgz.
            String filename;
            if (os.equals("windows")) {
                filename = "ngrok-v3-stable-windows-" + arch + ".zip";
            } else if (os.equals("darwin")) {
                filename = "ngrok-v3-stable-darwin-" + arch + ".zip";
            } else {
                filename = "ngrok-v3-stable-linux-" + arch + ".tgz";
            }

            // The filename is appended directly, so an override base must end with "/".
            String downloadUrl = System.getProperty("tunnelmc.ngrok.download-base", DOWNLOAD_BASE) + filename;
            File archiveFile   = new File(ngrokDir, filename);

            plugin.getLogger().info("[NgrokDownloader] Downloading ngrok from: " + downloadUrl);

            downloadFile(downloadUrl, archiveFile);

            plugin.getLogger().info("[NgrokDownloader] Download complete. Extracting...");

            String binaryName = os.equals("windows") ? "ngrok.exe" : "ngrok";
            File binaryFile   = new File(ngrokDir, binaryName);

            if (filename.endsWith(".zip")) {
                extractZip(archiveFile, ngrokDir, binaryName);
            } else {
                extractTgz(archiveFile, ngrokDir, binaryName);
            }

            // The archive is deleted before the binary check, so a failed extraction leaves no
            // archive behind either.
            archiveFile.delete();

            if (!binaryFile.exists()) {
                plugin.getLogger().severe("[NgrokDownloader] Binary not found after extraction!");
                return false;
            }

            if (!os.equals("windows")) {
                // Archives may not keep the execute bit, so it is set here; the boolean result is
                // ignored.
                binaryFile.setExecutable(true);
            }

            saveProps(binaryFile.getAbsolutePath());
            plugin.getLogger().info("[NgrokDownloader] ngrok installed: " + binaryFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("[NgrokDownloader] Download failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * A one-shot timer logs manual-install steps if fetching takes over 30 seconds. shutdownNow()
     * in the finally block cancels it on every exit, so it never fires once this method has
     * returned.
     */
    private void downloadFile(String url, File dest) throws Exception {
        java.util.concurrent.ScheduledExecutorService timer =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        timer.schedule(() -> {
            plugin.getLogger().warning("[NgrokDownloader] -----------------------------------------------");
            plugin.getLogger().warning("[NgrokDownloader] Download is taking longer than 30 seconds!");
            plugin.getLogger().warning("[NgrokDownloader] bin.equinox.io may be throttled on your host.");
            plugin.getLogger().warning("[NgrokDownloader] To install ngrok manually instead:");
            plugin.getLogger().warning("[NgrokDownloader]   1. Download: " + url);
            plugin.getLogger().warning("[NgrokDownloader]   2. Extract the 'ngrok' file from the archive");
            plugin.getLogger().warning("[NgrokDownloader]   3. Upload to: plugins/TunnelMC/ngrok/ngrok");
            plugin.getLogger().warning("[NgrokDownloader]   4. Restart — TunnelMC will detect it automatically");
            plugin.getLogger().warning("[NgrokDownloader] -----------------------------------------------");
        }, 30, java.util.concurrent.TimeUnit.SECONDS);
        try {
            // The methods run in order and the first one that returns true ends the search.
            if (tryJavaDownload(url, dest)) return;
            if (tryWget(url, dest))         return;
            if (tryCurl(url, dest))         return;
            // Reached only when all three methods return false. downloadNgrok catches this and
            // returns false.
            throw new Exception("All download methods failed. Please install ngrok manually.");
        } finally {
            timer.shutdownNow();
        }
    }

    /**
     * Redirects are followed by hand so that each hop's status is logged.
     */
    private boolean tryJavaDownload(String url, File dest) {
        plugin.getLogger().info("[NgrokDownloader] Attempting Java native download...");
        java.net.HttpURLConnection conn = null;
        try {
            // Follow redirects manually so we can log each step
            String currentUrl = url;
            int maxRedirects = 10;
            // The post-decrement allows 10 requests in total; once the counter runs out, the loop
            // ends and the too-many-redirects warning is logged.
            while (maxRedirects-- > 0) {
                conn = (java.net.HttpURLConnection) new java.net.URL(currentUrl).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15_000);
                // The 120-second read timeout applies to each read, not to the whole download.
                conn.setReadTimeout(120_000);
                // Browser-like request headers
                conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                conn.setRequestProperty("Referer", "https://dashboard.ngrok.com/");
                conn.connect();

                int status = conn.getResponseCode();
                plugin.getLogger().info("[NgrokDownloader] HTTP " + status + " from: " + currentUrl);

                // Only 301, 302, 307 and 308 are followed. A relative Location such as "/x" is
                // resolved against the current URL; a missing Location gives up.
                if (status == 301 || status == 302 || status == 307 || status == 308) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect(); conn = null;
                    if (location == null || location.isEmpty()) return false;
                    if (!location.startsWith("http")) {
                        location = new java.net.URL(new java.net.URL(currentUrl), location).toString();
                    }
                    currentUrl = location;
                    continue;
                }

                // Any other status, including other 3xx codes, returns false so the next method
                // gets a turn.
                if (status != 200) {
                    plugin.getLogger().warning("[NgrokDownloader] Unexpected HTTP status: " + status);
                    if (conn != null) conn.disconnect();
                    return false;
                }

                // Download the file
                long total = conn.getContentLengthLong();
                long downloaded = 0;
                long lastLog = System.currentTimeMillis();

                try (java.io.InputStream in = new java.io.BufferedInputStream(conn.getInputStream(), 65536);
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(dest)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        downloaded += n;
                        long now = System.currentTimeMillis();
                        // Progress is logged at most every 5 seconds, and only when Content-Length
                        // was sent (total is -1 otherwise). For example, 3072 KB of 12288 KB gives
                        // 3072*100/12288 = 25%.
                        if (total > 0 && now - lastLog >= 5000) {
                            int pct = (int)(downloaded * 100 / total);
                            plugin.getLogger().info("[NgrokDownloader] Progress: " + pct + "% (" +
                                (downloaded / 1024) + " KB / " + (total / 1024) + " KB)");
                            lastLog = now;
                        }
                    }
                }
                conn.disconnect();

                // An empty file counts as a failure here but is not deleted; the next tool
                // overwrites dest.
                if (dest.exists() && dest.length() > 0) {
                    plugin.getLogger().info("[NgrokDownloader] Downloaded via Java native HTTP (" +
                        (dest.length() / 1024) + " KB).");
                    return true;
                }
                return false;
            }
            plugin.getLogger().warning("[NgrokDownloader] Too many redirects, giving up.");
            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("[NgrokDownloader] Java native download failed: " +
                e.getClass().getSimpleName() + ": " + e.getMessage());
            // Removes a partial file left by an exception during the transfer.
            if (dest.exists()) dest.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private boolean tryWget(String url, File dest) {
        try {
            // Merged, discarded output keeps the pipe from filling. Success needs both exit code 0
            // and a non-empty file.
            ProcessBuilder pb = new ProcessBuilder("wget", "--show-progress", "-q", "-O", dest.getAbsolutePath(), url);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            int exit = p.waitFor();
            if (exit == 0 && dest.exists() && dest.length() > 0) {
                plugin.getLogger().info("[NgrokDownloader] Downloaded via wget.");
                return true;
            }
        } catch (Exception e) {
            // Reached when wget cannot be started or waiting is interrupted; the caller then tries
            // curl.
            plugin.getLogger().info("[NgrokDownloader] wget not available, trying curl...");
        }
        return false;
    }

    private boolean tryCurl(String url, File dest) {
        try {
            // -f makes HTTP errors a non-zero exit, and -L follows redirects.
            ProcessBuilder pb = new ProcessBuilder("curl", "-f", "-L", "--progress-bar", "-o", dest.getAbsolutePath(), url);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            int exit = p.waitFor();
            if (exit == 0 && dest.exists() && dest.length() > 0) {
                plugin.getLogger().info("[NgrokDownloader] Downloaded via curl.");
                return true;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[NgrokDownloader] curl not available either.");
        }
        return false;
    }

    /**
     * Entries are matched by base name, so a binary inside a folder in the zip is still written
     * straight into destDir. Every other entry is skipped.
     */
    private void extractZip(File archive, File destDir, String targetFile) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (name.equals(targetFile)) {
                    File out = new File(destDir, targetFile);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = zip.read(buf)) != -1) fos.write(buf, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * tar extracts the whole archive into destDir. Success is judged only by whether the binary
     * exists afterward, here and in downloadNgrok.
     */
    private void extractTgz(File archive, File destDir, String targetFile)
            throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(
            "tar", "xzf", archive.getAbsolutePath(), "-C", destDir.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor();

        File binary = new File(destDir, targetFile);
        // If the binary is not at the top level, it is searched for one directory down, moved up
        // to destDir, and that directory is then deleted.
        if (!binary.exists()) {
            File[] files = destDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        File nested = new File(f, targetFile);
                        if (nested.exists()) {
                            nested.renameTo(binary);
                            deleteDir(f);
                            return;
                        }
                    } else if (f.getName().equals(targetFile) && !f.equals(binary)) {
                        f.renameTo(binary);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete() removes only empty directories.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDir(f);
                else f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Matches on the lower-cased os.name: "Windows 11" gives windows, "Mac OS X" gives darwin, and
     * anything else gives linux.
     */
    private String detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac") || os.contains("darwin")) return "darwin";
        return "linux";
    }

    /**
     * Only aarch64 and arm64 map to arm64; every other value, including x86, maps to amd64.
     */
    private String detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
        return "amd64";
    }

    /**
     * A missing or unreadable file yields an empty Properties, so callers see a null "ngrok"
     * entry.
     */
    private Properties loadProps() {
        Properties p = new Properties();
        if (propsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propsFile)) {
                p.load(fis);
            } catch (IOException ignored) {}
        }
        return p;
    }

    /**
     * Replaces the whole file with a single "ngrok" key; a write failure is only logged.
     */
    private void saveProps(String binaryPath) {
        Properties p = new Properties();
        p.setProperty("ngrok", binaryPath);
        try (FileOutputStream fos = new FileOutputStream(propsFile)) {
            p.store(fos, "TunnelMC ngrok binary path");
        } catch (IOException e) {
            plugin.getLogger().warning("[NgrokDownloader] Failed to save ngrok.properties: " + e.getMessage());
        }
    }
}
