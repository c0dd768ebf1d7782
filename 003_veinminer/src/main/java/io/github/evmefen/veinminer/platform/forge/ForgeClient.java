package io.github.evmefen.veinminer.platform.forge;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The Forge client's part of the start, a class of its own so a dedicated server never loads
 * client code. ForgeEntry calls it only on the client.
 */
final class ForgeClient {
    private ForgeClient() {
    }

    static void register(FMLJavaModLoadingContext context) {
        // The client registration (VeinminerClient.register() and the config screen factory that
        // opens ConfigScreens.create(parent)) joins here with the client build.
    }
}
