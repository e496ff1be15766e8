package launch.download;

import static launch.application.StandInHosts.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launch.application.StandInHosts;

class JavaDownloadTest {

    private static final String API = "https://api.adoptium.net/v3/binary/latest/11/ga/";
    private static final String SCRIPT = "#!/bin/sh\nexec java \"$@\"\n";

    @TempDir
    Path home;

    @BeforeEach
    void setUp() throws Exception {
        StandInHosts.start();
        System.setProperty("user.home", home.toString());
        StandInHosts.frame();
    }

    @Test
    void checkInstallsTheZipRuntimeOnceAndGetExecutableNamesIt() throws Exception {
        put(API + "windows/x64/jdk/hotspot/normal/eclipse", StandInHosts.zip("jdk-11/bin/java", SCRIPT));
        JavaDownload.check();
        Path jdk = home.resolve(".config/RSPS-System/jdk");
        Path java = jdk.resolve("jdk-11/bin/java");
        assertTrue(Files.isExecutable(java));
        assertEquals(java.toString(), JavaDownload.getExecutable());
        assertFalse(Files.exists(home.resolve(".config/RSPS-System/jdk.zip")));

        put(API + "windows/x64/jdk/hotspot/normal/eclipse", StandInHosts.zip("jdk-newer/bin/java", SCRIPT));
        JavaDownload.check();
        assertFalse(Files.exists(jdk.resolve("jdk-newer")));
    }

    @Test
    @SuppressWarnings("removal")
    void anInstallThatStoppedPartWayIsDoneAgainOnTheNextStart() throws Exception {
        // A download cut short: the first entry extracts, the second ends early.
        byte[] noise = new byte[30_000];
        new Random(1).nextBytes(noise);
        byte[] whole = StandInHosts.zip("jdk-old/bin/java", SCRIPT, "jdk-old/lib/modules", Base64.getEncoder().encodeToString(noise));
        put(API + "windows/x64/jdk/hotspot/normal/eclipse", Arrays.copyOf(whole, whole.length / 2));
        // check() ends the launcher when extraction fails; here that exit is turned into an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, JavaDownload::check);
        } finally {
            System.setSecurityManager(null);
        }

        put(API + "windows/x64/jdk/hotspot/normal/eclipse", StandInHosts.zip("jdk-11/bin/java", SCRIPT));
        JavaDownload.check();
        Path jdk = home.resolve(".config/RSPS-System/jdk");
        assertEquals(jdk.resolve("jdk-11/bin/java").toString(), JavaDownload.getExecutable());
        assertFalse(Files.exists(jdk.resolve("jdk-old")));
    }

    /** One tar header; the checksum is left blank, since the extractor does not read it. */
    private static void entry(ByteArrayOutputStream tar, char type, String prefix, String name, String link, byte[] data) {
        byte[] header = new byte[512];
        System.arraycopy(name.getBytes(), 0, header, 0, Math.min(100, name.length()));
        byte[] size = String.format("%011o", data.length).getBytes();
        System.arraycopy(size, 0, header, 124, size.length);
        header[156] = (byte) type;
        System.arraycopy(link.getBytes(), 0, header, 157, link.length());
        System.arraycopy("ustar\u000000".getBytes(), 0, header, 257, 8);
        System.arraycopy(prefix.getBytes(), 0, header, 345, prefix.length());
        tar.write(header, 0, 512);
        tar.write(data, 0, data.length);
        int pad = (512 - data.length % 512) % 512;
        tar.write(new byte[pad], 0, pad);
    }

    private static byte[] tarGz(String top, boolean rules) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        entry(tar, '0', top + "/Contents/Home", "bin/java", "", SCRIPT.getBytes());
        if (rules) {
            String longName = top + "/Contents/Home/lib/" + "l".repeat(120) + ".txt";
            entry(tar, 'L', "", "././@LongLink", "", longName.getBytes());
            entry(tar, '0', "", longName.substring(0, 100), "", "long".getBytes());
            entry(tar, '2', "", top + "/Contents/Home/bin/java-link", "java", new byte[0]);
            entry(tar, '2', "", top + "/escape", "../../../outside", new byte[0]);
            entry(tar, '0', "", "../evil.txt", "", "evil".getBytes());
            entry(tar, '0', "", top + "/odd.txt", "", "abc".getBytes());
            entry(tar, '0', "", top + "/after.txt", "", "after the odd one".getBytes());
        }
        tar.write(new byte[1024], 0, 1024);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            tar.writeTo(out);
        }
        return gz.toByteArray();
    }

    @Test
    void macCheckExtractsTheTarGzForItsArchWithinTheFolder() throws Exception {
        put(API + "mac/x64/jdk/hotspot/normal/eclipse", tarGz("jdk-x64", false));
        put(API + "mac/aarch64/jdk/hotspot/normal/eclipse", tarGz("jdk-arm", true));
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("os.arch", "aarch64");
        try {
            JavaDownload.check();
            Path settings = home.resolve("Library/Application Support/RSPS-System");
            Path top = settings.resolve("jdk/jdk-arm");
            Path java = top.resolve("Contents/Home/bin/java");
            assertTrue(Files.isExecutable(java));
            assertEquals(java.toString(), JavaDownload.getExecutable());
            assertFalse(Files.exists(settings.resolve("jdk/jdk-x64")));

            assertEquals("long", new String(Files.readAllBytes(top.resolve("Contents/Home/lib/" + "l".repeat(120) + ".txt"))));
            assertTrue(Files.isSymbolicLink(top.resolve("Contents/Home/bin/java-link")));
            assertFalse(Files.exists(top.resolve("escape"), LinkOption.NOFOLLOW_LINKS));
            assertFalse(Files.exists(settings.resolve("evil.txt")));
            assertEquals("abc", new String(Files.readAllBytes(top.resolve("odd.txt"))));
            assertEquals("after the odd one", new String(Files.readAllBytes(top.resolve("after.txt"))));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}
