/*
 * Downloads a file over HTTP into a directory and unpacks zip archives found there, reporting
 * progress through optional callbacks. downloadFile gets its connection from openConnection, which
 * follows redirects itself and returns only a connection that answered 200, then streams the body
 * to disk. unZip reads the archive from the destination directory, writes each entry below that
 * directory, skips entries whose canonical path leaves it, and deletes the archive once every
 * entry is written. Both public methods log failures and return false instead of throwing.
 */
package launch.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadUtility {

    private static final int BUFFER_SIZE      = 32_768;
    /**
     * Both timeouts are in milliseconds and apply to every hop. The read timeout limits each
     * single wait for data, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT  = 15_000;
    private static final int READ_TIMEOUT     = 60_000;

    /**
     * Caps the number of requests. If the tenth response is still a redirect, openConnection
     * throws.
     */
    private static final int MAX_REDIRECTS = 10;

    // --- Download --------------------------------------------------------------

    public static boolean downloadFile(String fileName, String url, String outputDir,
                                       IntConsumer onProgress,
                                       Consumer<String> onStatus) {
        System.out.println("Downloading: " + fileName);
        try {
            HttpURLConnection conn = openConnection(url);
            // This is -1 when the server sends no length, and then no progress callbacks fire at
            // all.
            long totalBytes = conn.getContentLengthLong();

            File outFile = new File(outputDir, fileName);
            outFile.getParentFile().mkdirs();

            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(outFile)) {

                byte[] buf = new byte[BUFFER_SIZE];
                long received = 0;
                int  n;
                int  lastPct = -1;

                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    received += n;

                    if (totalBytes > 0) {
                        // The multiplication is done in long to avoid overflow. For example,
                        // 1,500,000 of 3,000,000 bytes gives 50. Callbacks fire only when this
                        // whole percentage changes.
                        int pct = (int)(received * 100 / totalBytes);
                        if (pct != lastPct) {
                            lastPct = pct;
                            if (onProgress != null) onProgress.accept(pct);
                            if (onStatus   != null) onStatus.accept("Downloading " + fileName + " - " + pct + "%");
                        }
                    }
                }
            }

            conn.disconnect();
            System.out.println("Done: " + fileName);
            return true;

        } catch (Exception e) {
            System.err.println("Download failed [" + fileName + "]: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /** No-progress overload. */
    public static boolean downloadFile(String fileName, String url, String outputDir) {
        return downloadFile(fileName, url, outputDir, null, null);
    }

    /** Open an HttpURLConnection, following up to {@value MAX_REDIRECTS} redirects. */
    private static HttpURLConnection openConnection(String urlStr) throws IOException {
        String current = urlStr;
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            // Redirects are followed by hand so every hop gets the same timeouts and User-Agent,
            // and so hops between http and https are taken, which built-in following does not do.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 RSPSSystemLauncher/2.0");

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) return conn;

            // 307 and 308 are written as literals because HttpURLConnection defines no constants
            // for them.
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null || location.isEmpty())
                    throw new IOException("Redirect with no Location header (HTTP " + code + ")");
                current = new URL(new URL(current), location).toString();
                System.out.println("Redirect → " + current);
            } else {
                // Any other status, 304 included, ends the attempt with an exception.
                conn.disconnect();
                throw new IOException("HTTP " + code + " for: " + current);
            }
        }
        throw new IOException("Too many redirects for: " + urlStr);
    }

    // --- Extraction ------------------------------------------------------------

    /** Extract zip and show status messages. Deletes the zip afterwards. */
    public static boolean unZip(String dest, String zipName,
                                Consumer<String> onStatus) {
        if (onStatus != null) onStatus.accept("Extracting files...");

        // Canonical path of the destination directory for path traversal prevention.
        final String canonicalDest;
        try {
            // The destination is resolved once, so each entry is compared against the same
            // canonical base.
            canonicalDest = new File(dest).getCanonicalPath();
        } catch (IOException e) {
            System.err.println("Cannot resolve directory: " + dest);
            return false;
        }

        try (ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(Paths.get(dest, zipName))))) {

            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());

                // Prevent path traversal: resolved path must be inside `dest`.
                String canonicalTarget = target.getCanonicalPath();
                // The separator is appended so that a sibling such as /x/gamefiles does not pass
                // as lying inside /x/game.
                if (!canonicalTarget.startsWith(canonicalDest + File.separator)
                        && !canonicalTarget.equals(canonicalDest)) {
                    System.err.println("Skipping unsafe zip entry: " + entry.getName());
                    // The rejected entry is closed and its data is never written.
                    zin.closeEntry();
                    continue;
                }

                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    extractEntry(zin, target);
                }
                zin.closeEntry();
            }

            // This point is reached only after every entry was processed. On any exception the
            // archive stays on disk.
            Files.deleteIfExists(Paths.get(dest, zipName));
            return true;

        } catch (Exception e) {
            System.err.println("Extraction failed [" + zipName + "]: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean unZip(String dest, String zipName) {
        return unZip(dest, zipName, null);
    }

    private static void extractEntry(ZipInputStream zin, File target) throws IOException {
        // A read-only leftover file is made writable so FileOutputStream can truncate and
        // overwrite it.
        if (target.exists()) target.setWritable(true);
        try (FileOutputStream fos = new FileOutputStream(target)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = zin.read(buf)) != -1) fos.write(buf, 0, n);
        }
    }
}
