/*
 * All state here is static and shared by every test class in the JVM. start() launches the server
 * process once, and put() works only after it returns, since root stays null until then. Tests
 * change what the hosts serve by writing files under root with put(). Meanwhile a reader thread
 * turns the server's output into the requests list that awaitRequest() searches. frame(), zip(),
 * clientJar() and copyOf() give tests windows, payloads and captured output.
 */
package launch.application;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.spi.ToolProvider;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

/**
 * Test helper: runs stubs/StandInServer.java once per test JVM on a temporary root that the tests
 * fill, points this JVM at it with the standard proxy and trust store settings, and builds frames
 * as Application.main does.
 */
public final class StandInHosts {

    /**
     * Null until start() finishes; it is set last, after the proxy and trust store properties.
     */
    public static Path root;
    /** Every request the stand-in server logged, as "GET https://host/path?query status". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static synchronized void start() throws Exception {
        // Later calls return at once, so every test may call start() and the server still runs
        // once per JVM.
        if (root != null) return;
        Path dir = Files.createTempDirectory("stand-in-hosts");
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server process can listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server runs from its source file with this JVM's java launcher; the relative stubs
        // path needs the project root as working directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/StandInServer.java", dir.resolve("www").toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    System.out.println("[stand-in] " + line);
                    // The first line with this prefix means the proxy listens; every other line is
                    // kept as a request record.
                    if (line.startsWith("Stand-in hosts listening")) listening.countDown();
                    else requests.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The 60-second wait leaves time for keytool to create the key store on a first run.
        if (!listening.await(60, TimeUnit.SECONDS)) fail("stand-in server did not start");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("keystore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        root = dir.resolve("www");
    }

    /** Makes the stand-in server answer url with body; a null body removes the file. */
    public static void put(String url, byte[] body) throws IOException {
        URI uri = URI.create(url);
        Path file = root.resolve(uri.getHost() + uri.getPath());
        if (body == null) {
            Files.deleteIfExists(file);
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    public static void awaitRequest(String part) throws InterruptedException {
        await("a request for " + part, () -> requests.stream().anyMatch(r -> r.contains(part)));
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails the test once 30 seconds have passed.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** A new frame made and shown as Application.main makes it, set as Application.frame; the last one is disposed. */
    public static ApplicationFrame frame() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The previous frame is disposed, so only one launcher window stays open across tests.
            if (Application.frame != null) Application.frame.dispose();
            try {
                Application.frame = new ApplicationFrame();
                Application.frame.createUI();
            } catch (IOException e) {
                // The checked exception is wrapped so it can leave the Runnable; invokeAndWait
                // then throws it inside an InvocationTargetException.
                throw new UncheckedIOException(e);
            }
            Application.frame.setVisible(true);
        });
        return Application.frame;
    }

    /** stubs/StandInClient.java compiled and packed as a runnable jar. */
    public static byte[] clientJar() throws IOException {
        Path out = Files.createTempDirectory("stand-in-client");
        // javac and jar run inside this JVM through ToolProvider, with paths relative to the
        // working directory.
        ToolProvider.findFirst("javac").get().run(System.out, System.err,
                "-d", out.toString(), "stubs/StandInClient.java");
        Path jar = out.resolve("client.jar");
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "--create", "--file", jar.toString(),
                "--main-class", "StandInClient", "-C", out.toString(), "StandInClient.class");
        return Files.readAllBytes(jar);
    }

    /** A zip of the given name and content pairs. */
    public static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come as name and content pairs; an odd count throws
            // ArrayIndexOutOfBoundsException at the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** Copies what goes to original into the returned buffer too, through the stream handed to install. */
    public static ByteArrayOutputStream copyOf(PrintStream original, Consumer<PrintStream> install) {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Each byte goes to both sinks as it is written, so printed output is in copy at once.
        install.accept(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                copy.write(b);
            }
        }, true));
        return copy;
    }
}
