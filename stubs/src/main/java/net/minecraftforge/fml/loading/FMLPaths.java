// Stand-in for Forge's FMLPaths: folders inside the game folder, which the launcher sets.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only CONFIGDIR exists here; Forge's FMLPaths also has GAMEDIR and MODSDIR, among others.
     */
    CONFIGDIR("config");

    public static Path gameDir = Path.of(".");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
