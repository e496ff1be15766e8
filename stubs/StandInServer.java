/*
 * Stand-in for the hosts the launcher reaches over HTTPS and that can't be reached here: the two
 * update servers (server-one.example, server-two.example) and the JDK download API
 * (api.adoptium.net).
 *
 * Run: java stubs/StandInServer.java <root> <proxy port>
 *
 * An HTTPS file server on 127.0.0.1 serves <root>/<Host header>/<path> with its Content-Length, and
 * 404 for a missing file. A CONNECT proxy on 127.0.0.1:<proxy port> tunnels every CONNECT to that
 * server, so the launcher needs only -Dhttps.proxyHost/-Dhttps.proxyPort and a trust store to reach
 * it. The key store, keystore.p12 beside <root> (password changeit), is made with keytool when it is
 * missing and serves as the launcher's trust store too. Each request is printed as
 * "<method> https://<host><path and query> <status>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]).getAbsoluteFile();
        int proxyPort = Integer.parseInt(args[1]);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(root.getParentFile(), "keystore.p12"))));
        https.createContext("/", exchange -> serve(root, exchange));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int httpsPort = https.getAddress().getPort();

        try (ServerSocket proxy = new ServerSocket(proxyPort, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Stand-in hosts listening: proxy 127.0.0.1:" + proxyPort + ", root " + root);
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, httpsPort), "stand-in-tunnel").start();
            }
        }
    }

    private static SSLContext sslContext(File store) throws Exception {
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=stand-in", "-storetype", "PKCS12",
                    "-ext", "SAN=dns:server-one.example,dns:server-two.example,dns:api.adoptium.net",
                    "-keystore", store.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed for " + store);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        // Files are chosen by host and path only, and a found file is always answered 200
        // directly. The real api.adoptium.net binary endpoint instead answers with a redirect to
        // the host that serves the file.
        File file = new File(new File(root, host), exchange.getRequestURI().getPath());
        int status = file.isFile() ? 200 : 404;
        System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI() + " " + status);
        // -1 sends no body: an empty file is answered with Content-Length 0, a missing one with 404.
        long length = status == 200 ? file.length() : 0;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    /** Answers the CONNECT request head, then copies bytes both ways between the client and the HTTPS server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket downstream = client; Socket upstream = new Socket("127.0.0.1", httpsPort)) {
            InputStream in = downstream.getInputStream();
            // The head ends at the first blank line; the CONNECT target is not needed, since the
            // HTTPS server picks files by the Host header.
            String end = "\r\n\r\n";
            int matched = 0;
            while (matched < end.length()) {
                int b = in.read();
                if (b == -1) return;
                matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            downstream.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pipe(in, upstream), "stand-in-upstream");
            up.start();
            pipe(upstream.getInputStream(), downstream);
            up.join();
        } catch (Exception ignored) {
            // A dropped tunnel only ends that connection.
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[32_768];
            int n;
            while ((n = from.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // The other direction notices the closed socket and ends too.
        }
    }
}
