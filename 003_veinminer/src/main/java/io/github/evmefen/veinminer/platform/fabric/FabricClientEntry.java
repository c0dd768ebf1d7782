/*
 * Client-side Fabric entry point: when the client initializes, it calls VeinminerClient.register
 * and then logs that the client has loaded.
 */
package io.github.evmefen.veinminer.platform.fabric;

import io.github.evmefen.veinminer.client.VeinminerClient;

import net.fabricmc.api.ClientModInitializer;

public final class FabricClientEntry implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        VeinminerClient.register();
        VeinminerClient.LOG.info("Veinminer client loaded");
    }
}
