/*
 * Adds the mod to Mod Menu by returning ConfigScreens.create as the factory that builds its config
 * screen.
 */
package io.github.evmefen.veinminer.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.github.evmefen.veinminer.client.config.ConfigScreens;

public final class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ConfigScreens::create;
    }
}
