/*
 * fills the moving-block render state from a copy and routes every lookup to it, so the block
 * renderer sees the copy's blocks and light rather than the world's; Engine builds a fresh view
 * for each draw and hands it to tesselateBlock.
 */
package io.github.evmefen.blocklook;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

// the block view a copied block renders against: block and fluid states are read
// through the copy, light comes from the copy, tint and height from the copy's level.
public final class View extends MovingBlockRenderState implements LookView {
    private final Copy c;

    View(Copy c) {
        this.c = c;
        blockPos = c.home;
        // the seed position is home, the same position Engine seeds its model-part random from.
        randomSeedPos = c.home;
        blockState = c.state;
        biome = c.level.getBiome(c.home);
        level = c.level;
    }

    @Override
    public Copy lookCopy() {
        return c;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return c.stateAt(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // fluids come from the copy's block state at pos, so world fluids the copy doesn't hold
        // stay unseen.
        return c.stateAt(pos).getFluidState();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver color) {
        // tint, unlike states and light, reads the real level at pos.
        return c.level.getBlockTint(pos, color);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return c.brightness(layer, pos);
    }

    @Override
    public int getRawBrightness(BlockPos pos, int darkening) {
        return c.rawBrightness(pos, darkening);
    }

    @Override
    public int getHeight() {
        return c.level.getHeight();
    }

    @Override
    public int getMinY() {
        return c.level.getMinY();
    }
}
