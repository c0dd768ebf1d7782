// Stand-in for NeoForge's IModInfo: what a mod's neoforge.mods.toml says about it.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    /**
     * Gives a String here, where NeoForge's IModInfo.getVersion() gives an ArtifactVersion.
     */
    String getVersion();
}
