// Stand-in for Minecraft's LightBlock: the invisible light block, with its light level.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class LightBlock extends Block {
    public static final Property<Integer> LEVEL = new Property<>("level", java.util.stream.IntStream.rangeClosed(0, 15).boxed().toList());

    public LightBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LEVEL, 15));
    }

    @Override
    protected List<Property<?>> stateProperties() {
        // No waterlogged property, unlike the game's.
        return List.of(LEVEL);
    }
}
