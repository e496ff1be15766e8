/*
 * Checks that getSettingsDirectory() moves a legacy .config/Arkanis-Repo folder to
 * .config/RSPS-System on the first call. Once the new folder exists, any later legacy folder is
 * left untouched.
 */
package launch.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void settingsDirectoryTakesOverTheLegacyFolderOnlyOnce(@TempDir Path home) throws Exception {
        // user.home is set first, since the settings path is built from it.
        System.setProperty("user.home", home.toString());
        Path legacy = Files.createDirectories(home.resolve(".config/Arkanis-Repo"));
        Files.write(legacy.resolve("state.json"), "{}".getBytes());
        Path current = home.resolve(".config/RSPS-System");

        // The path comes back with a trailing separator, and the legacy content has been moved,
        // not copied.
        assertEquals(current + File.separator, Utils.getSettingsDirectory());
        assertTrue(Files.exists(current.resolve("state.json")));
        assertFalse(Files.exists(legacy));

        // With RSPS-System in place, a legacy folder that turns up again is left alone.
        Files.createDirectories(legacy);
        Files.write(legacy.resolve("other.json"), "{}".getBytes());
        assertEquals(current + File.separator, Utils.getSettingsDirectory());
        assertTrue(Files.exists(legacy.resolve("other.json")));
        assertFalse(Files.exists(current.resolve("other.json")));
    }
}
