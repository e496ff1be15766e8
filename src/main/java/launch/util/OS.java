/*
 * Declaration order fixes the ordinals: WINDOWS 0, MAC 1, LINUX 2.
 */
package launch.util;

/**
 * The operating systems the launcher tells apart; {@link Utils#getOs()} maps
 * {@code os.name} onto one of them.
 */
public enum OS {
    WINDOWS,
    MAC,
    LINUX
}
