// Stand-in for Minecraft's BlockParticleOption: block-break particles of one state.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    @Override
    public String toString() {
        return type + "{" + state + "}";
    }
}
