package launch.application;

import static launch.application.StandInHosts.await;
import static launch.application.StandInHosts.awaitRequest;
import static launch.application.StandInHosts.put;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import launch.application.ApplicationFrame.SidePanel;
import launch.download.ServerSession;
import launch.util.Constants;
import launch.util.ServerProfile;

class ServerSessionTest {

    /**
     * Base URL the ARKANIS profile downloads from; config() names its jar Arkanis-Client.jar.
     */
    private static final String ARKANIS = "https://server-two.example/downloads/";

    @TempDir
    Path home;
    private ApplicationFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        StandInHosts.start();
        // user.home points at the temp folder before the frame exists, so the config folders and
        // caches the session writes land there.
        System.setProperty("user.home", home.toString());
        frame = StandInHosts.frame();
    }

    /**
     * Builds a launcher-config.json body; keys named in skip are removed afterwards, which is how
     * the missing-key case is made. For base ARKANIS, client_jar is base plus Arkanis-Client.jar;
     * for any other base it is base plus GhettoScape-Client.jar.
     */
    private static byte[] config(int cacheVersion, int clientVersion, String base, String... skip) {
        JsonObject cfg = new JsonObject();
        cfg.addProperty("cache_version", cacheVersion);
        cfg.addProperty("client_version", clientVersion);
        cfg.addProperty("client_jar", base + (base.equals(ARKANIS) ? "Arkanis-Client.jar" : "GhettoScape-Client.jar"));
        cfg.addProperty("cache_zip", base + "cache.zip");
        for (String key : skip) cfg.remove(key);
        return cfg.toString().getBytes();
    }

    /**
     * Reads the oldConfig.json the session keeps in <home>/<configDir>, where the last stored
     * versions and toggle choice are kept.
     */
    private JsonObject saved(String configDir) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(home.resolve(configDir).resolve("oldConfig.json"))))
                .getAsJsonObject();
    }

    @Test
    void startPreparesTheRightServerAndNoSessionForTheGatedOne() throws Exception {
        put(ARKANIS + "launcher-config.json", config(1, 1, ARKANIS));
        put(ARKANIS + "Arkanis-Client.jar", "client".getBytes());
        // A JDK zip is served too, so a runtime download started by Application.main finds its
        // file.
        put("https://api.adoptium.net/v3/binary/latest/11/ga/windows/x64/jdk/hotspot/normal/eclipse",
                StandInHosts.zip("jdk-11/bin/java", "#!/bin/sh\n"));
        Application.main(new String[0]);
        SidePanel right = Application.frame.rightPanel();
        // Readiness is polled, for up to 30 seconds, rather than checked once after main()
        // returns.
        await("the right panel to be ready", () -> right.btnEnabled);
        assertEquals("Ready", right.statusText);
        assertNull(Application.frame.leftPanel().session);
    }

    @Test
    void prepareDownloadsTheClientOnlyWhenItsVersionChanges() throws Exception {
        Path client = home.resolve("arkanis-config/Arkanis-Client.jar");
        put(ARKANIS + "launcher-config.json", config(1, 3, ARKANIS));
        put(ARKANIS + "Arkanis-Client.jar", "client 3".getBytes());
        // prepare() runs on this thread here, and its download and status are checked as soon as
        // it returns.
        new ServerSession(ServerProfile.ARKANIS, frame.rightPanel()).prepare();
        assertArrayEquals("client 3".getBytes(), Files.readAllBytes(client));
        assertEquals(3, saved("arkanis-config").get("client_version").getAsInt());
        assertEquals("Ready", frame.rightPanel().statusText);
        assertTrue(frame.rightPanel().btnEnabled);

        // Same version on the next start: the changed jar on the server is not fetched.
        put(ARKANIS + "Arkanis-Client.jar", "client 4".getBytes());
        new ServerSession(ServerProfile.ARKANIS, frame.rightPanel()).prepare();
        assertArrayEquals("client 3".getBytes(), Files.readAllBytes(client));

        // Raising client_version from 3 to 4 is what makes prepare() fetch the jar again.
        put(ARKANIS + "launcher-config.json", config(1, 4, ARKANIS));
        new ServerSession(ServerProfile.ARKANIS, frame.rightPanel()).prepare();
        assertArrayEquals("client 4".getBytes(), Files.readAllBytes(client));
        assertEquals(4, saved("arkanis-config").get("client_version").getAsInt());
    }

    @Test
    void configErrorsShowInRedAndKeepLaunchOff() throws Exception {
        // Each case pairs a config body with the status the panel must show. A null body removes
        // the file, so the host answers 404. An empty string gives a Content-Length 0 answer. The
        // HTML body is not JSON. The last body lacks cache_zip.
        String[][] cases = {
            { null, "Can't reach Arkanis. Check your connection." },
            { "", "Update server returned an empty response." },
            { "<html>maintenance</html>", "Update server returned unexpected data." },
            { new String(config(1, 1, ARKANIS, "cache_zip")), "Config error: Missing key: cache_zip" },
        };
        SidePanel panel = frame.rightPanel();
        for (String[] c : cases) {
            put(ARKANIS + "launcher-config.json", c[0] == null ? null : c[0].getBytes());
            new ServerSession(ServerProfile.ARKANIS, panel).prepare();
            assertEquals(c[1], panel.statusText);
            assertTrue(panel.statusError);
            assertFalse(panel.btnEnabled);
        }
    }

    @Test
    void launchWithDownloadCacheExtractsTheCacheAndStartsTheClient() throws Exception {
        put(ARKANIS + "launcher-config.json", config(5, 1, ARKANIS));
        put(ARKANIS + "Arkanis-Client.jar", StandInHosts.clientJar());
        put(ARKANIS + "cache.zip", StandInHosts.zip("main.idx", "index", "maps/m0.dat", "map"));
        SidePanel panel = frame.rightPanel();
        ServerSession session = new ServerSession(ServerProfile.ARKANIS, panel);
        session.prepare();
        // toggleIndex 1 is the choice that launch() stores as use_update_server false and passes
        // to the client as --use-update-server=false.
        panel.toggleIndex = 1;

        PrintStream out = System.out;
        ByteArrayOutputStream log = StandInHosts.copyOf(out, System::setOut);
        try {
            session.launch();
            Path cache = home.resolve("Arkanis-Cache");
            assertEquals("map", new String(Files.readAllBytes(cache.resolve("maps/m0.dat"))));
            assertTrue(Files.exists(cache.resolve("main.idx")));
            assertFalse(Files.exists(cache.resolve("cache.zip")));
            assertEquals(5, saved("arkanis-config").get("cache_version").getAsInt());
            assertFalse(saved("arkanis-config").get("use_update_server").getAsBoolean());
            assertEquals("\u25CF 1 RUNNING", panel.runNote);
            // The client's own output, which includes its arguments, is expected on this JVM's
            // System.out, so the flag is looked for there.
            await("the client's arguments", () -> log.toString().contains("--use-update-server=false"));
            await("the client to exit", () -> panel.runNote == null);
        } finally {
            System.setOut(out);
        }

        // A new session's prepare() reads the stored use_update_server false and turns toggleIndex
        // back to 1.
        panel.toggleIndex = 0;
        new ServerSession(ServerProfile.ARKANIS, panel).prepare();
        assertEquals(1, panel.toggleIndex);
    }

    @Test
    void gatedServersSessionUpdatesWhenBuiltDirectlyAndSendsNoKey() throws Exception {
        String base = "https://server-one.example/launcher/";
        put(base + "launcher-config.json", config(1, 1, base));
        put(base + "GhettoScape-Client.jar", "ghetto client".getBytes());
        // Beta is off, so the gated server's session must send no key= parameter in any request.
        assertFalse(Constants.isBeta());
        new ServerSession(ServerProfile.GHETTOSCAPE, frame.leftPanel()).prepare();
        assertArrayEquals("ghetto client".getBytes(), Files.readAllBytes(home.resolve("ghettoscape-config/GhettoScape-Client.jar")));
        // The server's request lines arrive on a reader thread, so the jar request is awaited
        // before the list is searched.
        awaitRequest("server-one.example/launcher/GhettoScape-Client.jar");
        assertTrue(StandInHosts.requests.stream().filter(r -> r.contains("server-one.example")).noneMatch(r -> r.contains("key=")));
    }
}
