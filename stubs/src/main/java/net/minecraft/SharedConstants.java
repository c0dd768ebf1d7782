// Stand-in for Minecraft's SharedConstants: the game's version.
package net.minecraft;

public final class SharedConstants {
    /**
     * A fixed value here, whereas the game reads its version from data shipped inside its jar.
     */
    private static final WorldVersion VERSION = new WorldVersion("26.1");

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }
}
