package io.github.evmefen.veinminer.client.config;

import io.github.evmefen.profetsettings.ProfetSettings;

import net.minecraft.client.gui.screens.Screen;

/**
 * The in-game configuration screen, built through ProfetSettings.
 */
public final class ConfigScreens {

    private ConfigScreens() {
    }

    /**
     * The settings screen for Veinminer.
     */
    public static Screen create(Screen parent) {
        // Opens the page registered under the same id in VeinminerClient.register.
        return ProfetSettings.screen(parent, /* id */ "veinminer");
    }

}
