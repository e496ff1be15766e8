/*
 * Loads an optional beta key once, from a bundled classpath resource, and exposes both whether it
 * exists and its value; ServerSession uses these to decide whether to add the key to download
 * URLs.
 */
package launch.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Constants {

    public static final String STATE_FILE = "ghetto-launcher.json";

    /**
     * Beta-gate key, read from the bundled {@code /launch/beta.key} resource.
     * {@code null} when the resource is absent or blank.
     */
    private static final String BETA_KEY = loadBetaKey();

    private static String loadBetaKey() {
        try (InputStream in = Constants.class.getResourceAsStream("/launch/beta.key")) {
            if (in == null) return null;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = r.readLine();
            // Only the first line counts, trimmed; an empty or whitespace-only line gives null, as
            // does any read error.
            return (line == null || line.trim().isEmpty()) ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** True only when a beta key was loaded. */
    public static boolean isBeta() {
        return BETA_KEY != null;
    }

    /** The beta key, or null when none is loaded. */
    public static String betaKey() {
        return BETA_KEY;
    }
}
