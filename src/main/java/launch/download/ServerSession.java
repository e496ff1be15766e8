/*
 * Keeps one server's game client up to date and starts it as a child process, reporting every step
 * through a SideUI callback. prepare must run first: it downloads the remote config to learn the
 * latest versions and links, loads the locally saved versions and toggle, replaces the client jar
 * when the version differs or the jar is missing, and only then sets the prepared flag. launch
 * returns at once until that flag is set; after that it may fetch and unpack the cache, saves the
 * toggle and versions, and spawns the client. A shared atomic counter tracks running clients, and
 * a watcher thread per process decrements it on exit.
 */
package launch.download;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import launch.util.Constants;
import launch.util.ServerProfile;
import launch.util.Utils;

/**
 * Runs ONE RSPS server's update -> play lifecycle.
 * All UI is delegated to a {@link SideUI}.
 */
public class ServerSession {

    /** UI surface a {@link ServerSession} talks to. */
    public interface SideUI {
        void status(String text);
        void progress(int percent);
        void ready(boolean readyToPlay);
        void busy();
        void error(String message);
        void running(int clientCount);
        /**
         * Read by launch when it is called, so the toggle state at that moment decides both
         * whether the cache is fetched and which flag the client receives.
         */
        boolean useUpdateServer();
        /**
         * Called by prepare with the value from the local config, or true when none was stored.
         */
        void applySavedToggle(boolean saved);
    }

    private final ServerProfile profile;
    private final SideUI ui;

    private final String clientName;
    private final Path configDir;
    private final Path cacheDir;

    /**
     * Remote values filled by the last successful grabConfig; -1 until then.
     */
    private int latestCacheVersion = -1;
    private int latestClientVersion = -1;
    private String clientLink;
    private String cacheLink;

    /**
     * Loaded from oldConfig.json; they stay -1 when the file is absent or lacks the key, so a
     * first run mismatches any non-negative remote version.
     */
    private int currentCacheVersion = -1;
    private int currentClientVersion = -1;
    private boolean savedUseUpdateServer = true;

    /**
     * Volatile so a value set by prepare on one thread is seen by launch on another; launch
     * refuses all work while it is false.
     */
    private volatile boolean prepared = false;
    /**
     * Shared with every watcher thread started by startClient: incremented once per spawned
     * process and decremented when that process exits.
     */
    private final AtomicInteger runningClients = new AtomicInteger(0);

    public ServerSession(ServerProfile profile, SideUI ui) {
        this.profile = profile;
        this.ui = ui;
        this.clientName = profile.clientJarName();
        this.configDir = Utils.folderInUserDirectory(profile.configDirName());
        this.cacheDir = Utils.folderInUserDirectory(profile.cacheDirName());
    }

    public ServerProfile profile() { return profile; }

    /**
     * Beta-gate: for the gated profile, appends the beta key as a query
     * parameter. Only applied to URLs on the profile's own site, so the key is
     * never sent to other hosts. Inert when no beta key is loaded.
     */
    private String keyed(String url) {
        // Example: with a key K loaded, a site URL without a query gets ?key=K appended, while one
        // already holding ?a=1 gets &key=K.
        if (Constants.isBeta() && profile == ServerProfile.GHETTOSCAPE
                && url != null && url.startsWith(profile.siteBase())) {
            return url + (url.contains("?") ? "&" : "?") + "key=" + Constants.betaKey();
        }
        return url;
    }

    // ---------- prepare (update game client on launch) ----------
    public void prepare() {
        try {
            ui.status("Checking for updates...");
            // grabConfig has already reported its own error, so prepare stops without setting
            // prepared and launch stays a no-op.
            if (!grabConfig()) return;
            ui.applySavedToggle(savedUseUpdateServer);

            // The client is downloaded again on any version mismatch, whether up or down, and also
            // when the jar file is gone even though the versions match.
            if (currentClientVersion != latestClientVersion
                    || !configDir.resolve(clientName).toFile().exists()) {
                ui.busy();
                ui.status("Updating client...");
                File oldClient = configDir.resolve(clientName).toFile();
                // Deleting first means a failed download leaves no jar, so the next prepare sees
                // it missing and retries.
                if (oldClient.exists()) oldClient.delete();

                if (!DownloadUtility.downloadFile(clientName, keyed(clientLink), configDir.toString(),
                        ui::progress, ui::status)) {
                    ui.error("Client download failed. Retry later.");
                    return;
                }
                // The new version is recorded and saved only after a successful download, so a
                // failure leaves the saved version as it was.
                currentClientVersion = latestClientVersion;
                saveConfig();
            }

            prepared = true;
            ui.status("Ready");
            ui.ready(true);
        } catch (Exception e) {
            e.printStackTrace();
            ui.error("Update failed: " + e.getMessage());
        }
    }

    // ---------- launch: download cache if needed, then start the game ----------
    public void launch() {
        if (!prepared) return;
        // Disables play while working; the finally block re-enables it and resets the status
        // whether the launch succeeded or threw.
        ui.ready(false);
        try {
            boolean useUpdateServer = ui.useUpdateServer();
            // The cache is fetched only when the update server is off and the local cache version
            // differs from the remote one.
            if (!useUpdateServer && currentCacheVersion != latestCacheVersion) {
                ui.busy();
                ui.status("Downloading cache...");
                if (DownloadUtility.downloadFile("cache.zip", keyed(cacheLink),
                        cacheDir.toString(), ui::progress, ui::status)) {
                    ui.status("Extracting cache...");
                    if (DownloadUtility.unZip(cacheDir.toString(), "cache.zip", ui::status)) {
                        // The version advances only when both the download and the unzip succeed,
                        // so a failed unzip makes the next launch download again.
                        currentCacheVersion = latestCacheVersion;
                    }
                } else {
                    // A failed cache download is not fatal; the client still starts with whatever
                    // cache exists.
                    ui.status("Cache download failed, launching anyway...");
                }
            }
            // The toggle is saved on every launch, together with any updated cache version, before
            // the process starts.
            savedUseUpdateServer = useUpdateServer;
            saveConfig();
            startClient(useUpdateServer);
        } catch (Exception e) {
            e.printStackTrace();
            ui.error("Launch failed: " + e.getMessage());
        } finally {
            ui.status("Ready");
            ui.ready(true);
        }
    }

    // ---------- config ----------
    private boolean grabConfig() {
        // The downloaded file is deleted again on every path below, so only oldConfig.json
        // persists in the folder.
        if (!DownloadUtility.downloadFile("remote-config.json", keyed(profile.configLink()), configDir.toString())) {
            ui.error("Can't reach " + profile.displayName() + ". Check your connection.");
            return false;
        }
        File remote = configDir.resolve("remote-config.json").toFile();
        if (!remote.exists() || remote.length() == 0) {
            remote.delete();
            ui.error("Update server returned an empty response.");
            return false;
        }
        try {
            byte[] bytes = Files.readAllBytes(remote.toPath());
            String body = stripBom(new String(bytes, "UTF-8")).trim();
            // A body that does not open with a brace is rejected before parsing; at most its first
            // 200 characters are logged.
            if (!body.startsWith("{")) {
                System.err.println("Config does not look like JSON. First 200 chars: "
                        + body.substring(0, Math.min(200, body.length())));
                ui.error("Update server returned unexpected data.");
                return false;
            }
            JsonReader reader = new JsonReader(new StringReader(body));
            // Lenient mode lets the parser accept relaxed JSON, such as unquoted names.
            reader.setLenient(true);
            JsonObject cfg = new JsonParser().parse(reader).getAsJsonObject();
            // All four keys must exist; a missing one throws before any field is assigned and is
            // reported through the catch below as a config error.
            String[] required = {"cache_version", "client_version", "client_jar", "cache_zip"};
            for (String key : required) {
                if (cfg.get(key) == null) throw new IllegalStateException("Missing key: " + key);
            }
            latestCacheVersion = cfg.get("cache_version").getAsInt();
            latestClientVersion = cfg.get("client_version").getAsInt();
            clientLink = cfg.get("client_jar").getAsString();
            cacheLink = cfg.get("cache_zip").getAsString();
            System.out.println("[" + profile.displayName() + "] Remote versions - client:" + latestClientVersion
                    + " cache:" + latestCacheVersion);
        } catch (Exception e) {
            System.err.println("Config parse error: " + e.getMessage());
            e.printStackTrace();
            ui.error("Config error: " + e.getMessage());
            return false;
        } finally {
            remote.delete();
        }

        // Local state is read only after the remote config parsed; an unreadable file keeps the
        // current values, and absent keys leave their fields as they were.
        File old = configDir.resolve("oldConfig.json").toFile();
        if (old.exists()) {
            try {
                byte[] bytes = Files.readAllBytes(old.toPath());
                String body = stripBom(new String(bytes, "UTF-8")).trim();
                JsonReader reader = new JsonReader(new StringReader(body));
                reader.setLenient(true);
                JsonObject cfg = new JsonParser().parse(reader).getAsJsonObject();
                if (cfg.has("client_version")) currentClientVersion = cfg.get("client_version").getAsInt();
                if (cfg.has("cache_version")) currentCacheVersion = cfg.get("cache_version").getAsInt();
                if (cfg.has("use_update_server")) savedUseUpdateServer = cfg.get("use_update_server").getAsBoolean();
            } catch (Exception ignored) {
                System.out.println("Could not read local config - using defaults.");
            }
        }
        return true;
    }

    /**
     * Overwrites oldConfig.json with the three current values; a write failure is only logged, not
     * reported to the UI.
     */
    private void saveConfig() {
        File old = configDir.resolve("oldConfig.json").toFile();
        try (FileWriter fw = new FileWriter(old)) {
            JsonObject obj = new JsonObject();
            obj.addProperty("client_version", currentClientVersion);
            obj.addProperty("cache_version", currentCacheVersion);
            obj.addProperty("use_update_server", savedUseUpdateServer);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            fw.write(gson.toJson(obj));
        } catch (Exception e) {
            System.err.println("Failed to save local config: " + e.getMessage());
        }
    }

    /**
     * Removes a leading byte order mark, which would otherwise make the brace check in grabConfig
     * fail.
     */
    private static String stripBom(String in) {
        if (in.startsWith("\uFEFF")) return in.substring(1);
        return in;
    }

    // ---------- launch ----------
    private void startClient(boolean useUpdateServer) {
        ui.status("Launching " + profile.displayName() + "...");
        List<String> command = new ArrayList<>();
        command.add(JavaDownload.getExecutable());
        // Makes the JVM ignore options it does not recognise, such as the periodic GC interval,
        // instead of refusing to start.
        command.add("-XX:+IgnoreUnrecognizedVMOptions");
        command.add("-Dsun.java2d.uiScale=1");
        command.add("-Xms512m");
        command.add("-Xmx2g");
        command.add("-XX:+UseG1GC");
        command.add("-XX:MaxGCPauseMillis=40");
        command.add("-XX:MinHeapFreeRatio=15");
        command.add("-XX:MaxHeapFreeRatio=30");
        command.add("-XX:G1PeriodicGCInterval=45000");
        command.add("-jar");
        command.add(configDir.resolve(clientName).toString());
        // Passed as a program argument after the jar path, so the client itself learns the toggle
        // state.
        command.add("--use-update-server=" + useUpdateServer);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout lets the watcher's single reader drain all output, so the
        // child cannot stall on a full error pipe.
        pb.redirectErrorStream(true);
        try {
            Process proc = pb.start();
            // Counted only after start succeeds, so a failed launch never raises the count.
            final int clientCount = runningClients.incrementAndGet();
            ui.running(clientCount);
            String clientTag = "[" + profile.displayName() + " client]";
            // The watcher echoes each output line with a server tag, then waits for exit,
            // decrements the shared count and reports the new total.
            Thread watcher = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                    String line; while ((line = r.readLine()) != null) System.out.println(clientTag + " " + line);
                } catch (IOException ignored) {}
                try { proc.waitFor(); } catch (InterruptedException ignored) {}
                int remaining = runningClients.decrementAndGet();
                ui.running(remaining);
                System.out.println(clientTag + " exited");
            }, profile.name().toLowerCase() + "-client-watcher");
            // Daemon, so open watchers do not keep the launcher JVM alive.
            watcher.setDaemon(true);
            watcher.start();
        } catch (IOException e) {
            e.printStackTrace();
            ui.error("Failed to launch client: " + e.getMessage());
        }
    }
}
