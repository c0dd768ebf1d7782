/*
 * Registers the client side of the mod on NeoForge and adds a config screen factory to the mod
 * container. The factory ignores the mod argument and builds the settings page from ConfigScreens
 * around the parent screen.
 */
package io.github.evmefen.veinminer.platform.neoforge;

import io.github.evmefen.veinminer.client.VeinminerClient;
import io.github.evmefen.veinminer.client.config.ConfigScreens;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The NeoForge client's part of the start, as ForgeClient on Forge: NeoForgeEntry calls it only on
 * the client.
 */
final class NeoForgeClient {
    private NeoForgeClient() {
    }

    static void register(ModContainer container) {
        VeinminerClient.register();
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> ConfigScreens.create(parent));
    }
}
