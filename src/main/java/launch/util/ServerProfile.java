/*
 * Defines each supported server as an enum constant holding fixed text, URLs, file and folder
 * names, a background resource name and four theme colours. ServerSession takes one constant and
 * uses its config link, site prefix, client jar name and folder names to run that server's update
 * and launch. The constructor only stores values and the accessors only return them, so every
 * profile is fixed for the life of the program.
 */
package launch.util;

import java.awt.Color;

/**
 * Static descriptor for a single RSPS server integration. The same launcher
 * shell swaps between profiles to update + launch a specific server's client.
 */
public enum ServerProfile {

    /**
     * Its siteBase is a prefix of its configLink, so keyed adds the beta key to its config
     * download when a key is loaded.
     */
    GHETTOSCAPE(
        "GhettoScape",
        "Run the block. Build the empire.",
        "https://server-one.example",
        "https://server-one.example/launcher/launcher-config.json",
        "GhettoScape-Client.jar",
        "ghettoscape-config",
        "Ghetto-Cache",
        "bg-ghettoscape.png",
        new Color(0xFFC53D),      // gold-orange accent
        new Color(0xC9922B),      // darker gold
        new Color(0x171204),      // text on accent
        new Color(0xFFD968)       // hover glow
    ),

    /**
     * Never receives the beta key, because keyed compares the profile against a single other
     * constant by identity.
     */
    ARKANIS(
        "Arkanis",
        "The classic realm awaits.",
        "https://server-two.example",
        "https://server-two.example/downloads/launcher-config.json",
        "Arkanis-Client.jar",
        "arkanis-config",
        "Arkanis-Cache",
        "bg-arkanis.png",
        new Color(0xE63946),      // red accent
        new Color(0x9D0208),      // crimson
        new Color(0xFFF1EB),      // text on accent
        new Color(0xFF6B6B)       // hover glow
    );

    private final String displayName;
    private final String tagline;
    /**
     * Checked by keyed as a plain string prefix of download URLs, so it must match their scheme
     * and host spelling exactly.
     */
    private final String siteBase;
    private final String configLink;
    private final String clientJarName;
    /**
     * Resolved by Utils.folderInUserDirectory directly under the user home and created on first
     * use; the client jar and oldConfig.json are stored here.
     */
    private final String configDirName;
    /**
     * Also a folder under the user home; cache.zip is downloaded into it and unpacked there.
     */
    private final String cacheDirName;
    private final String backgroundResource;
    private final Color accentTop;
    private final Color accentBottom;
    private final Color accentText;
    private final Color hoverGlow;

    ServerProfile(String displayName, String tagline, String siteBase, String configLink,
                  String clientJarName, String configDirName, String cacheDirName,
                  String backgroundResource, Color accentTop, Color accentBottom,
                  Color accentText, Color hoverGlow) {
        this.displayName = displayName;
        this.tagline = tagline;
        this.siteBase = siteBase;
        this.configLink = configLink;
        this.clientJarName = clientJarName;
        this.configDirName = configDirName;
        this.cacheDirName = cacheDirName;
        this.backgroundResource = backgroundResource;
        this.accentTop = accentTop;
        this.accentBottom = accentBottom;
        this.accentText = accentText;
        this.hoverGlow = hoverGlow;
    }

    public String displayName() { return displayName; }
    public String tagline() { return tagline; }
    public String siteBase() { return siteBase; }
    public String configLink() { return configLink; }
    public String clientJarName() { return clientJarName; }
    public String configDirName() { return configDirName; }
    public String cacheDirName() { return cacheDirName; }
    public String backgroundResource() { return backgroundResource; }
    public Color accentTop() { return accentTop; }
    public Color accentBottom() { return accentBottom; }
    public Color accentText() { return accentText; }
    public Color hoverGlow() { return hoverGlow; }
}
