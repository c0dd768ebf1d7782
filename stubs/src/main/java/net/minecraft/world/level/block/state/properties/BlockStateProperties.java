// Stand-in for Minecraft's BlockStateProperties: the waterlogged flag.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BlockStateProperties {
    public static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged", List.of(false, true));

    private BlockStateProperties() {
    }
}
