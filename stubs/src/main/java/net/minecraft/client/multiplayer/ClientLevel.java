// Stand-in for Minecraft's ClientLevel: the client's view of the open world, read straight from the
// integrated server's level (nothing is sent over a network).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel {
    private final ServerLevel level;

    public ClientLevel(ServerLevel level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
