// Stand-in for Minecraft's MovingBlockRenderState: a block drawn away from the terrain, with what
// its rendering reads around it. It carries both field sets the game has had: the level it reads
// through (level), or that level's face lighting and light engine (cardinalLighting, lightEngine).
// On its own it holds just its block; subclasses read more.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public class MovingBlockRenderState implements BlockAndTintGetter {
    public BlockPos randomSeedPos = BlockPos.ZERO;
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState = Blocks.AIR.defaultBlockState();
    public @Nullable Holder<Biome> biome;
    public @Nullable BlockAndTintGetter level;
    public @Nullable CardinalLighting cardinalLighting;
    public @Nullable LevelLightEngine lightEngine;

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return pos.equals(blockPos) ? blockState : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver color) {
        return color.getColor(biome.value(), pos.getX(), pos.getZ());
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getBrightness(layer, pos);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level != null ? level.getLightEngine() : lightEngine;
    }

    /** Its own block only: one block high, at its place. */
    public int getHeight() {
        return 1;
    }

    public int getMinY() {
        return blockPos.getY();
    }
}
