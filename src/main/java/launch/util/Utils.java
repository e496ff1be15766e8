/*
 * Static helpers for platform folders and sizing: OS detection from the os.name property, a per-OS
 * application-data base, a settings folder that is migrated from a legacy name,
 * percentage-to-pixel scaling, and the creation of folders under the user home that ServerSession
 * depends on.
 */
package launch.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Utils {

    public static String getSettingsDirectory() {
        File appData = new File(getAppData());
        File newDir = new File(appData, "RSPS-System");
        File legacyDir = new File(appData, "Arkanis-Repo");

        // Migration runs only when the new folder is missing and the legacy one exists, so an
        // existing new folder always wins.
        if (!newDir.exists() && legacyDir.exists()) {
            // If the rename fails, fall back to the legacy directory for this
            // session and try the migration again on the next launch.
            if (!legacyDir.renameTo(newDir)) {
                System.out.println("Settings dir migration deferred (legacy dir busy) - using " + legacyDir);
                return legacyDir.getAbsolutePath() + File.separator;
            }
            System.out.println("Migrated settings dir: " + legacyDir.getName() + " -> " + newDir.getName());
        }

        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        return newDir.getAbsolutePath() + File.separator;
    }

    public static String getAppData() {
        switch (getOs()) {
            case WINDOWS:
                return System.getenv("APPDATA");
            case MAC:
                return System.getProperty("user.home") + "/Library/Application Support";
            case LINUX:
                return System.getProperty("user.home") + "/.config";
            default:
                return System.getProperty("user.dir");
        }
    }

    public static int getPixelAmt(int perc, int max) {
        // Computed in double and truncated: 33 percent of 250 is 82.5, returned as 82.
        return (int) (max * perc / 100d);
    }

    public static OS getOs() {
        String s = System.getProperty("os.name", "").toUpperCase();
        if (s.contains("WIN"))
            return OS.WINDOWS;
        if (s.contains("MAC") || s.contains("DARWIN"))
            return OS.MAC;
        if (s.contains("NUX") || s.contains("NIX") || s.contains("AIX"))
            return OS.LINUX;
        // Names that match none of the checks also map to LINUX.
        return OS.LINUX;
    }

    public static Path folderInUserDirectory(String name) {
        String home = System.getProperty("user.home");
        if (home == null) {
            throw new AssertionError("Could not determine user home directory.");
        }
        // Example: name cfg with home /home/u gives /home/u/cfg.
        Path location = Paths.get(home, name).toAbsolutePath();

        // If the directory already exists, just return it
        if (Files.exists(location)) {
            if (Files.isDirectory(location)) {
                return location;
            } else {
                // Failures raise AssertionError, an Error rather than a checked exception, so the
                // ServerSession constructor that calls this fails outright.
                throw new AssertionError(
                    "Expected directory but found file at: " + location
                );
            }
        }

        // Otherwise, create it
        try {
            return Files.createDirectories(location);
        } catch (IOException exception) {
            throw new AssertionError(
                "Failed to create directory: " + location,
                exception
            );
        }
    }
}
