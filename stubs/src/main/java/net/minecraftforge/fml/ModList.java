// Stand-in for Forge's ModList: the mods the launcher read from the mods.toml files, by modId.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();

    private ModList() {
    }

    public static void add(String modId, String version) {
        MODS.put(modId, new ModContainer(new Info(modId, version)));
    }

    /**
     * Static here; in Forge, isLoaded and getModContainerById are instance methods reached through
     * ModList.get().
     */
    public static boolean isLoaded(String modId) {
        return MODS.containsKey(modId);
    }

    public static Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    private record Info(String getModId, String getVersion) implements IModInfo {
    }
}
