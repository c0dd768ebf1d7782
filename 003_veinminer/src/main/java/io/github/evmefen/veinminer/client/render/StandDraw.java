package io.github.evmefen.veinminer.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.veinminer.core.StandKeys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Draws a stand-in as a moving block that reports its own block at its
 * place and the client level everywhere else.
 */
public final class StandDraw extends MovingBlockRenderState {
    private ClientLevel world;

    /// Submits the block as a moving block at the stand-in's home.
    public static boolean submit(BlockState block, double x, double y, double z, int mark,
            boolean centred, PoseStack poseStack, SubmitNodeCollector collector, int outlineColor) {
        ClientLevel level = Minecraft.getInstance().level;
        if (block == null || level == null || block.isAir()) return false;

        // The stand-in's home, found from its position and the cell its
        // mark encodes.
        int[] cell = StandKeys.cell(mark);
        // This gives the same home as Stand.home. For example, x = 5.6 with cell x = 0 gives 6.5,
        // which is block 6.
        BlockPos pos = BlockPos.containing(Math.round(x) - cell[0] + 0.5,
                Math.round(y) - cell[1] + 0.5,
                Math.round(z) - cell[2] + 0.5);

        StandDraw s = new StandDraw();
        // The level must be set before any lookup, since every position except the home reads from
        // it.
        s.world = level;
        s.blockPos = pos;
        // Seeding from the home makes random model variants match a block placed there.
        s.randomSeedPos = pos;
        s.blockState = block;
        s.biome = level.getBiome(pos);
        s.cardinalLighting = level.cardinalLighting();
        s.lightEngine = level.getLightEngine();

        poseStack.pushPose();
        if (centred) poseStack.translate(-0.5f, -0.5f, -0.5f);
        collector.submitMovingBlock(poseStack, s, outlineColor);
        poseStack.popPose();
        return true;
    }

    // The stand-in's own block at its place, the world's everywhere else.
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return pos.equals(blockPos) ? blockState : world.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // The fluid follows the overridden state, so the home shows its own block's fluid rather
        // than the world's.
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver color) {
        // Tints are taken from the level, so colours follow the biome at each position.
        return world.getBlockTint(pos, color);
    }

    @Override
    public int getHeight() {
        return world.getHeight();
    }

    @Override
    public int getMinY() {
        return world.getMinY();
    }
}
