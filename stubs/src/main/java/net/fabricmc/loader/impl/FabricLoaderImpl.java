// Stand-in for Fabric Loader's own loader state: the mods read from the fabric.mod.json files on
// the class path, and the game folder.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".");

    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    public void addMod(String id, String version) {
        Version v = () -> version;
        ModMetadata meta = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return v;
            }
        };
        mods.put(id, () -> meta);
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Path getConfigDir() {
        // Only resolves the path; Fabric Loader also creates the folder when it is missing.
        return gameDir.resolve("config");
    }
}
