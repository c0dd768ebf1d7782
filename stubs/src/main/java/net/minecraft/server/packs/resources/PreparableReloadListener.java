// Stand-in for Minecraft's PreparableReloadListener: something rebuilt from the data packs at
// start and on /reload (synchronously here).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
