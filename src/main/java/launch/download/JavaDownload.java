package launch.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import launch.application.Application;
import launch.util.OS;
import launch.util.Utils;

/**
 * Ensures a Java runtime is available for the launcher to use.
 *
 * <p>Download strategy (based on the required Java version):
 * <ol>
 *   <li><strong>Exact Java 11 found</strong> &rarr; use system {@code java}.</li>
 *   <li><strong>No Java 11 / unknown version / no Java</strong> &rarr;
 *       automatic download of Adoptium JDK 11.</li>
 * </ol>
 *
 * <p>Required Java version: {@value REQUIRED_JAVA_VERSION}
 */
public class JavaDownload {

    private static final String JDK_DIR   = "jdk";
    private static final int    REQUIRED_JAVA_VERSION = 11;

    private static final String JDK_URL_WIN =
            "https://api.adoptium.net/v3/binary/latest/11/ga/windows/x64/jdk/hotspot/normal/eclipse";

    private static final String JDK_URL_MAC_X64 =
            "https://api.adoptium.net/v3/binary/latest/11/ga/mac/x64/jdk/hotspot/normal/eclipse";

    private static final String JDK_URL_MAC_ARM =
            "https://api.adoptium.net/v3/binary/latest/11/ga/mac/aarch64/jdk/hotspot/normal/eclipse";

    // --- Entry point -----------------------------------------------------------

    public static void check() {
        // A download happens only when the running JVM is not exactly 11 and no jdk directory
        // exists. Only the directory's existence is checked, not its contents: jdk is named only
        // once an install is complete.
        if (!isSystemJavaAdequate() && !isBundledJavaPresent())
            downloadAndExtractJava();
    }

    // --- System Java detection -------------------------------------------------

    /**
     * Return {@code true} only when the system {@code java} is exactly version 11.
     *
     * <p>Any other version, or an unknown one, returns {@code false},
     * triggering the bundled-Java flow.
     */
    public static boolean isSystemJavaAdequate() {
        // This is equality, not a minimum: a running Java 17 also leads to the bundled JDK.
        return parseMajorVersion() == REQUIRED_JAVA_VERSION;
    }

    /** Parse the major version from {@code java.version}. Returns 0 on failure. */
    private static int parseMajorVersion() {
        // This is the version of the JVM running the launcher, not of whatever java is on PATH.
        String raw = System.getProperty("java.version", "");
        try {
            // Version strings before 9 start with "1.", so "1.8.0_292" gives 8. Newer ones end the
            // major at '.', '+' or '-': "11.0.2" gives 11 and "17-ea" gives 17.
            if (raw.startsWith("1."))
                return Integer.parseInt(raw.split("\\.")[1]);             // e.g. 1.8.x
            return Integer.parseInt(raw.split("[.+\\-]")[0]);              // e.g. 11.x.x
        } catch (Exception e) {
            System.err.println("Could not parse java.version: '" + raw + "'");
            // 0 never equals 11, so an unparsable version leads to the download path.
            return 0;
        }
    }

    // --- Downloaded JDK detection ----------------------------------------------

    private static boolean isBundledJavaPresent() {
        return new File(Utils.getSettingsDirectory(), JDK_DIR).exists();
    }

    private static boolean isMacArm() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // "arm" also matches "arm64", so either spelling selects the aarch64 build.
        return arch.contains("aarch64") || arch.contains("arm");
    }

    // --- Download & install ----------------------------------------------------

    private static void downloadAndExtractJava() {
        final OS os           = Utils.getOs();
        final boolean isMac   = (os == OS.MAC);
        final String settingsDir = Utils.getSettingsDirectory();
        final String fileName = isMac ? "jdk.tar.gz" : "jdk.zip";
        final String url      = isMac
                ? (isMacArm() ? JDK_URL_MAC_ARM : JDK_URL_MAC_X64)
                : JDK_URL_WIN;
        final String jdkDir   = new File(settingsDir, JDK_DIR).getAbsolutePath() + File.separator;
        // Extraction goes to this staging directory, which becomes jdk only when it is complete.
        // The trailing separator makes the extractors receive a directory path.
        final String stageDir = new File(settingsDir, JDK_DIR + ".part").getAbsolutePath() + File.separator;

        // Application.frame must already exist; main starts the boot thread only after creating it.
        Application.frame.setSystemStatus("Downloading Java runtime...");

        if (!DownloadUtility.downloadFile(fileName, url, settingsDir, null,
                Application.frame::setSystemStatus)) {
            Application.frame.setSystemStatus("Failed to download Java runtime.");
            // The pause keeps the failure message visible before the whole launcher exits.
            Application.sleepQuietly(3000);
            System.exit(1);
        }

        Application.frame.setSystemStatus("Installing Java runtime...");
        // What an install that failed or was killed left in the staging directory goes first, so
        // no part of it ends up beside the new runtime.
        try (Stream<Path> old = Files.walk(Paths.get(stageDir))) {
            old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // There is no staging directory.
        }
        new File(stageDir).mkdirs();
        boolean ok = isMac ? unTarGz(settingsDir, stageDir, fileName) : unZipJdk(settingsDir, stageDir, fileName);

        if (!ok) {
            Application.frame.setSystemStatus("Failed to extract Java runtime.");
            Application.sleepQuietly(3000);
            System.exit(1);
        }

        // The archive is removed only after a successful extraction.
        new File(settingsDir, fileName).delete();

        // The extractors don't keep permission bits, so mark java executable on non-Windows systems.
        if (os != OS.WINDOWS) {
            File javaExe = findJavaBinary(new File(stageDir), "java");
            // With ownerOnly set to false the binary becomes executable for every user, not just
            // the owner.
            if (javaExe != null) javaExe.setExecutable(true, false);
        }

        // From here on isBundledJavaPresent reports true.
        if (!new File(stageDir).renameTo(new File(jdkDir))) {
            Application.frame.setSystemStatus("Failed to install Java runtime.");
            Application.sleepQuietly(3000);
            System.exit(1);
        }
    }

    // --- Path resolution -------------------------------------------------------

    /**
     * Return the {@code java} executable path to launch with.
     *
     * <p>Priority order:
     * <ol>
     *   <li>System {@code java} is exactly the required version: use {@code "java"} (PATH).</li>
     *   <li>Downloaded/bundled JDK 11: use the full path found in {@code jdk/}.</li>
     * </ol>
     */
    public static String getExecutable() {
        // This uses the same exact-version rule as check, so both agree on when the bundled JDK is
        // needed.
        if (isSystemJavaAdequate()) return "java";

        File jdkDir  = new File(Utils.getSettingsDirectory(), JDK_DIR);
        String binName = (Utils.getOs() == OS.WINDOWS) ? "java.exe" : "java";
        File javaExe = findJavaBinary(jdkDir, binName);

        if (javaExe != null) {
            System.out.println("Using bundled Java: " + javaExe.getAbsolutePath());
            return javaExe.getAbsolutePath();
        }

        // Fallback: nothing was found, use "java" from PATH.
        System.err.println("Bundled Java binary not found in: " + jdkDir);
        return "java";
    }

    /**
     * Search for a binary at any of the standard JDK layout positions:
     * <ul>
     *   <li>Flat:         {@code <jdkDir>/bin/<binName>}</li>
     *   <li>One level:    {@code <jdkDir>/<jdkHome>/bin/<binName>}</li>
     *   <li>macOS bundle: {@code <jdkDir>/<jdkHome>/Contents/Home/bin/<binName>}</li>
     * </ul>
     */
    private static File findJavaBinary(File jdkDir, String binName) {
        // Flat layout
        File direct = new File(jdkDir, "bin" + File.separator + binName);
        if (direct.exists()) return direct;

        // Nested layout - search one level deep
        File[] children = jdkDir.listFiles(File::isDirectory);
        // listFiles returns null when jdkDir is missing or is not a directory.
        if (children == null) return null;

        // listFiles order is unspecified, so with several JDK directories the one picked is not
        // fixed.
        for (File child : children) {
            File nested = new File(child, "bin" + File.separator + binName);
            if (nested.exists()) return nested;

            // macOS JDK archives put the runtime home under Contents/Home inside the top
            // directory.
            File macNested = new File(child, "Contents/Home/bin/" + binName);
            if (macNested.exists()) return macNested;
        }

        return null;
    }

    // --- JDK-specific extraction -----------------------------------------------

    /** Extract the JDK zip from {@code archiveDir} into {@code outDir}. */
    private static boolean unZipJdk(String archiveDir, String outDir, String archiveName) {
        try (ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(Paths.get(archiveDir, archiveName))))) {

            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                if (!isInside(outDir, target)) {
                    System.err.println("Skipping zip entry outside " + outDir + ": " + entry.getName());
                    zin.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(target)) {
                        byte[] buf = new byte[32_768];
                        int n;
                        while ((n = zin.read(buf)) != -1) fos.write(buf, 0, n);
                    }
                }
                zin.closeEntry();
            }
            return true;

        } catch (Exception e) {
            System.err.println("JDK zip extraction failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // --- Pure-Java tar.gz extraction -------------------------------------------

    /** Extract a {@code .tar.gz} without requiring external tools. */
    private static boolean unTarGz(String archiveDir, String outDir, String archiveName) {
        try (GZIPInputStream gin = new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(Paths.get(archiveDir, archiveName))))) {

            byte[] header    = new byte[512];
            String nextName  = null; // set when a GNU LongLink entry precedes the real one

            // The loop ends at end of stream, at a short block, or at the first all-zero block. A
            // tar archive ends with zero blocks, and one is enough here.
            while (readFully(gin, header) == 512 && !isZeroBlock(header)) {
                // The size is ASCII octal at offset 124: "00000001750" gives 1000.
                long   size     = parseOctal(header, 124, 12);
                // A NUL type flag is treated as '0', which tar reads as a regular file.
                char   typeChar = (char)(header[156] == 0 ? '0' : header[156]);

                // GNU LongLink ('L') - next entry's content is really its name.
                if (typeChar == 'L') {
                    // A LongLink carries a name longer than the 100-byte header field. Its data is
                    // the name for the following header, and its size is cast to int.
                    byte[] nameBuf = new byte[(int) size];
                    readFully(gin, nameBuf);
                    nextName = new String(nameBuf).replace("\0", "");
                    skipPad(gin, size);
                    continue;
                }

                String name = (nextName != null) ? nextName : parseTarName(header);
                nextName = null;

                if (name.isEmpty()) { skipPad(gin, size); continue; }

                File target = new File(outDir, name);

                if (!isInside(outDir, target)) {
                    System.err.println("Skipping tar entry outside " + outDir + ": " + name);
                    // Both data and padding are skipped so the next read starts on a header
                    // boundary.
                    skipFully(gin, size);
                    skipPad(gin, size);
                    continue;
                }

                // Directory entry
                if (typeChar == '5' || name.endsWith("/")) {
                    target.mkdirs();
                    skipPad(gin, size);
                    continue;
                }

                if (typeChar == '2') {
                    // Symlink entry
                    String linkname = parseName(header, 157, 100);
                    try {
                        // The link target is resolved against the link's own directory, as the OS
                        // will resolve it, before the containment check.
                        File linkTarget = target.getParentFile().toPath().resolve(linkname).toFile();
                        if (!isInside(outDir, linkTarget)) {
                            System.out.println("Skipping symlink " + name + ": target outside " + outDir);
                        } else {
                            // createSymbolicLink fails when the path exists, so any earlier file
                            // or link there is removed first.
                            if (target.exists() || Files.isSymbolicLink(target.toPath())) {
                                target.delete();
                            }
                            target.getParentFile().mkdirs();
                            // The link stores linkname as written, not the resolved path, so it
                            // stays relative.
                            Files.createSymbolicLink(target.toPath(), Paths.get(linkname));
                        }
                    } catch (Exception e) {
                        // A symlink failure is logged, and the rest of the archive still extracts.
                        System.out.println("Skipping symlink " + name + ": " + e.getMessage());
                    }
                    skipPad(gin, size);
                    continue;
                }

                // Every other type flag is written as a regular file of size bytes.
                target.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    byte[] buf = new byte[32_768];
                    long remaining = size;
                    while (remaining > 0) {
                        int n = gin.read(buf, 0, (int) Math.min(buf.length, remaining));
                        // A truncated archive ends the copy early instead of throwing.
                        if (n == -1) break;
                        fos.write(buf, 0, n);
                        remaining -= n;
                    }
                }
                skipPad(gin, size);
            }
            return true;

        } catch (Exception e) {
            System.err.println("JDK tar.gz extraction failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // --- tar helpers -----------------------------------------------------------

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        // This returns less than buf.length only at end of stream.
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n == -1) break;
            total += n;
        }
        return total;
    }

    private static void skipFully(InputStream in, long size) throws IOException {
        byte[] buf = new byte[8192];
        long remaining = size;
        while (remaining > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (n == -1) break;
            remaining -= n;
        }
    }

    /** Return {@code true} when {@code target} resolves to {@code baseDir} or a path below it. */
    private static boolean isInside(String baseDir, File target) throws IOException {
        // Canonical paths resolve ".." and existing symlinks before the prefix test. The separator
        // suffix rejects siblings that share a name prefix.
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    private static void skipPad(InputStream in, long size) throws IOException {
        // Entry data is padded to 512-byte blocks. Size 1000 leaves 488 bytes in its last block,
        // so 24 bytes are skipped; size 1024 skips none.
        long pad = (512 - (size % 512)) % 512;
        if (pad > 0) in.skip(pad);
    }

    private static boolean isZeroBlock(byte[] buf) {
        for (byte b : buf) if (b != 0) return false;
        return true;
    }

    /** Parse the tar entry name from a 512-byte header (handles USTAR prefix field). */
    private static String parseTarName(byte[] header) {
        // The USTAR prefix field at offset 345 holds the leading directories of long paths and is
        // joined to the name with "/".
        String prefix = parseName(header, 345, 155);
        String name   = parseName(header,   0, 100);
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    private static String parseName(byte[] buf, int offset, int length) {
        // The scan stops at the first NUL or at the field end, since a full field has no
        // terminator. Bytes are decoded with the platform charset.
        int end = offset;
        while (end < offset + length && buf[end] != 0) end++;
        return new String(buf, offset, end - offset);
    }

    private static long parseOctal(byte[] buf, int offset, int length) {
        long   result = 0;
        // Leading spaces and NULs are skipped, and parsing stops at the first non-octal byte, such
        // as a trailing space or NUL.
        int    i      = offset;
        while (i < offset + length && (buf[i] == ' ' || buf[i] == 0)) i++;
        while (i < offset + length && buf[i] >= '0' && buf[i] <= '7')
            result = result * 8 + (buf[i++] - '0');
        return result;
    }
}
