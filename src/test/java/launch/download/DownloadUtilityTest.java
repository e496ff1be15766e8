/*
 * Tests DownloadUtility against a local plain-HTTP server from com.sun.net.httpserver, started
 * once for the class. One context chains redirects and one redirects without a Location. Two more
 * serve the same 10 MB body, with and without Content-Length. The tests check that nine redirects
 * are followed but ten are not, and that failed answers give false. They also check that progress
 * fires per whole percent only when the length is known, and how unZip treats nested, escaping and
 * truncated entries.
 */
package launch.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import launch.application.StandInHosts;

class DownloadUtilityTest {

    /**
     * Ten million bytes, all 7, so one percent is 100,000 bytes.
     */
    private static final byte[] BIG = new byte[10_000_000];
    private static HttpServer server;
    private static String base;

    @TempDir
    Path dir;

    private static void send(HttpExchange exchange, long length, byte[] body) throws IOException {
        // length follows HttpServer's rule: above 0 sets Content-Length, 0 sends chunked, -1 sends
        // no body.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @BeforeAll
    static void start() throws IOException {
        Arrays.fill(BIG, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /hop/N redirects N times before the file; even hops send a relative Location.
        server.createContext("/hop/", exchange -> {
            // substring(5) drops "/hop/", so /hop/9 gives 9.
            int n = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            if (n == 0) {
                send(exchange, 4, "file".getBytes());
                return;
            }
            // n=4 sends Location "3", which resolves against /hop/4 to /hop/3; n=3 sends the
            // absolute base + "/hop/2".
            exchange.getResponseHeaders().set("Location", n % 2 == 0 ? String.valueOf(n - 1) : base + "/hop/" + (n - 1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/no-location", exchange -> {
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        server.createContext("/sized", exchange -> send(exchange, BIG.length, BIG));
        // A length of 0 makes the server send the body chunked, without Content-Length.
        server.createContext("/chunked", exchange -> send(exchange, 0, BIG));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void followsNineRedirectsIncludingRelativeOnes() throws IOException {
        assertTrue(DownloadUtility.downloadFile("f.bin", base + "/hop/9", dir.toString()));
        assertEquals("file", new String(Files.readAllBytes(dir.resolve("f.bin"))));
    }

    @Test
    void failedAnswersReturnFalse() {
        // No context matches /missing, so the server answers 404.
        assertFalse(DownloadUtility.downloadFile("a", base + "/missing", dir.toString()));
        assertFalse(DownloadUtility.downloadFile("b", base + "/no-location", dir.toString()));
        // /hop/10 needs ten redirects, one more than the nine the previous test shows are
        // followed.
        assertFalse(DownloadUtility.downloadFile("c", base + "/hop/10", dir.toString()));
    }

    @Test
    void progressFiresOncePerWholePercentOnlyWithContentLength() throws IOException {
        List<Integer> progress = new ArrayList<>();
        List<String> status = new ArrayList<>();
        assertTrue(DownloadUtility.downloadFile("big", base + "/sized", dir.toString(), progress::add, status::add));
        // No percentage repeats, and the last one is 100.
        assertEquals(progress.size(), progress.stream().distinct().count());
        assertEquals(100, progress.get(progress.size() - 1));
        assertEquals(progress.size(), status.size());
        assertEquals("Downloading big - 100%", status.get(status.size() - 1));

        progress.clear();
        // Without Content-Length no percentage can be computed, so no progress fires, yet the
        // whole body is still written.
        assertTrue(DownloadUtility.downloadFile("big2", base + "/chunked", dir.toString(), progress::add, status::add));
        assertArrayEquals(BIG, Files.readAllBytes(dir.resolve("big2")));
        assertTrue(progress.isEmpty());
    }

    @Test
    void unZipExtractsInsideTheFolderAndDeletesTheZip() throws IOException {
        Path dest = Files.createDirectories(dir.resolve("cache"));
        // The ../x.txt entry points outside dest and must not appear beside it.
        Files.write(dest.resolve("cache.zip"), StandInHosts.zip("a/b/c.txt", "nested", "../x.txt", "out", "top.txt", "top"));
        assertTrue(DownloadUtility.unZip(dest.toString(), "cache.zip"));
        assertEquals("nested", new String(Files.readAllBytes(dest.resolve("a/b/c.txt"))));
        assertEquals("top", new String(Files.readAllBytes(dest.resolve("top.txt"))));
        assertFalse(Files.exists(dir.resolve("x.txt")));
        assertFalse(Files.exists(dest.resolve("cache.zip")));

        byte[] whole = StandInHosts.zip("big.txt", "x".repeat(100_000));
        // Half the zip's bytes make extraction fail, and then the zip is left in place.
        Files.write(dest.resolve("cut.zip"), Arrays.copyOf(whole, whole.length / 2));
        assertFalse(DownloadUtility.unZip(dest.toString(), "cut.zip"));
        assertTrue(Files.exists(dest.resolve("cut.zip")));
    }
}
