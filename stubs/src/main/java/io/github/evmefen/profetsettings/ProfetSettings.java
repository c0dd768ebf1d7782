// Stand-in for the Profet Settings library's entry class: mods register their settings page here
// (a factory of its ModDef), and the settings hub opens on one of them. Bug reports open as a GitHub
// issue through uriOpener, or are posted to reportEndpoint when one is set.
package io.github.evmefen.profetsettings;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ProfetSettings {
    static final Map<String, Supplier<ModDef>> MODS = new LinkedHashMap<>();
    /** Opens a URL for the player; no browser here, so the client's console shows it. */
    public static Consumer<URI> uriOpener = uri -> Minecraft.getInstance().console("Open in a browser: " + uri);
    /** Where bug reports are posted; empty: they open as a GitHub issue through uriOpener. */
    public static String reportEndpoint = "";
    /** A note that locks every page, or null. */
    static String lockAll;
    /** The bug report being written: title, what happened, steps, expected. */
    static final String[] draft = {"", "", "", ""};

    private ProfetSettings() {
    }

    /** The factory runs each time the hub shows the page. */
    public static void register(String id, Supplier<ModDef> factory) {
        MODS.put(id, factory);
    }

    /** The hub, opened on mod id, going back to parent (null: the game) when closed. */
    public static Screen screen(Screen parent, String id) {
        return new ProfetSettingsScreen(parent, id);
    }

    public static boolean isScreen(Screen screen) {
        return screen instanceof ProfetSettingsScreen;
    }

    /** The loaded mod's version, or null; asks the loader that started the game. */
    public static String modVersion(String id) {
        if (installed("net.fabricmc.loader.api.FabricLoader")) {
            return FabricLoader.getInstance().getModContainer(id).map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(null);
        }
        return net.minecraftforge.fml.ModList.getModContainerById(id).map(c -> c.getModInfo().getVersion())
                .or(() -> net.neoforged.fml.ModList.get().getModContainerById(id).map(c -> c.getModInfo().getVersion()))
                .orElse(null);
    }

    /** Whether the game has that class (a loader's install has its own classes only). */
    private static boolean installed(String className) {
        try {
            Class.forName(className, false, ProfetSettings.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void debugResetBugState() {
        java.util.Arrays.fill(draft, "");
    }

    /** Locks every page with the note; null lifts it. */
    public static void debugLockAll(String note) {
        lockAll = note;
    }
}
