/*
 * Registers the client side of the mod on Forge, with VeinminerClient first. It then adds a config
 * screen factory to the mod loading context, which builds the settings page from ConfigScreens
 * around the screen it opened from.
 */
package io.github.evmefen.veinminer.platform.forge;

import io.github.evmefen.veinminer.client.VeinminerClient;
import io.github.evmefen.veinminer.client.config.ConfigScreens;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The Forge client's part of the start, a class of its own so a dedicated server never loads
 * client code. ForgeEntry calls it only on the client.
 */
final class ForgeClient {
    private ForgeClient() {
    }

    static void register(FMLJavaModLoadingContext context) {
        VeinminerClient.register();
        // The mods list's config button opens the settings page.
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> ConfigScreens.create(parent)));
    }
}
