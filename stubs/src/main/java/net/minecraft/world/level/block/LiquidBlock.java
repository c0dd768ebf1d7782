// Stand-in for Minecraft's LiquidBlock: a fluid source standing as a block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

/**
 * No level property, so always a full source, unlike the game's.
 */
public class LiquidBlock extends Block {
    private final FluidState fluid;

    public LiquidBlock(FluidState fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public FluidState fluid() {
        return fluid;
    }
}
