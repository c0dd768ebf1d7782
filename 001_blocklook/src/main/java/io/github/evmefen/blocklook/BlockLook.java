/*
 * Entry points of the library: hold and release mark a block's place in Journal, and draw hands
 * Engine a fresh Copy. The Copy carries the copied state, its home and the current client level. A
 * caller holds a place before the block there is swapped out, so the neighbours' earlier states
 * are kept for the copy to read. It releases the place once the copy is gone.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

// the library's door: a caller holds a block's place while its stand-in sits there, releases it
// when the stand-in leaves, and draws the block as a copy wherever the pose puts it.
public final class BlockLook {
    private BlockLook() {}

    /** The real block at home is standing in place: its surroundings are journalled from now on. */
    public static void hold(BlockPos home) {
        Journal.hold(home.immutable());
    }

    public static void release(BlockPos home) {
        Journal.release(home);
    }

    /**
     * Draws {@code state} as a copy of the block at {@code home}, placed by {@code pose}. True when
     * drawn; then the caller skips its own render.
     */
    public static boolean draw(BlockState state, BlockPos home, PoseStack pose, LookPass pass, float moved, int x) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level, or an air state, nothing is drawn and false is returned, so the
        // caller falls back to its own render.
        if (level == null || state.isAir()) return false;
        return Engine.draw(new Copy(home.immutable(), state, level), pose, pass);
    }
}
