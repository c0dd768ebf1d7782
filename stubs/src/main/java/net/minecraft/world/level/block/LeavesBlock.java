// Stand-in for Minecraft's LeavesBlock: leaves, kept or let decay (persistent).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    public static final Property<Boolean> PERSISTENT = new Property<>("persistent", List.of(false, true));

    public LeavesBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected List<Property<?>> stateProperties() {
        // The game's leaves also carry distance and waterlogged.
        return List.of(PERSISTENT);
    }
}
