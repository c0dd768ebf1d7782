// Stand-in for Mod Menu itself: the config screen factories the mods offer through their "modmenu"
// entry points, by mod id, and the screen its mod list's config button opens.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public final class ModMenu {
    private static final Map<String, ConfigScreenFactory<?>> FACTORIES = new LinkedHashMap<>();

    private ModMenu() {
    }

    /** A mod's "modmenu" entry point, as Mod Menu collects them at start. */
    public static void addEntrypoint(String modId, ModMenuApi api) {
        FACTORIES.put(modId, api.getModConfigScreenFactory());
    }

    /** The mod's config screen opened over menuScreen, or null when the mod offers none. */
    public static @Nullable Screen getConfigScreen(String modid, Screen menuScreen) {
        // Unlike Mod Menu, which returns null for a mod whose config the player has hidden in its
        // settings, this stub never checks hidden configs.
        ConfigScreenFactory<?> factory = FACTORIES.get(modid);
        return factory == null ? null : factory.create(menuScreen);
    }
}
