// Stand-in for Minecraft's MultiPlayerGameMode: the player's block breaking, sent to the world's
// server, where the player breaks the block at once (as the `player <name> break` verb does).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * This breaks the block at once, ignores face and always returns true; outside creative mode
     * the game's version only starts breaking and can return false.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        connection.destroyBlock(pos);
        return true;
    }
}
