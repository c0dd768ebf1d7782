package io.github.evmefen.veinminer.client.render;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries the block a stand-in draws.
 */
public interface StandState {
    /**
     * The getter and setter share a name and differ by their parameters.
     */
    BlockState veinminer$block();
    void veinminer$block(BlockState block);
}
