// Stand-in for Minecraft's ServerChunkCache: how many chunks of a server level are loaded.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public int getLoadedChunksCount() {
        return level.loadedChunks().size();
    }
}
