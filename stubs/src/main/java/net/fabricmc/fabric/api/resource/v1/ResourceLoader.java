// Stand-in for Fabric API's ResourceLoader: collects the mods' data-pack reload listeners.
package net.fabricmc.fabric.api.resource.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ResourceLoader {
    private final PackType type;

    private ResourceLoader(PackType type) {
        this.type = type;
    }

    public static ResourceLoader get(PackType type) {
        return new ResourceLoader(type);
    }

    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        // Ignores id and drops client-resource listeners, which Fabric API keeps.
        if (type == PackType.SERVER_DATA) MinecraftServer.RELOAD_LISTENERS.add(listener);
    }
}
