// Stand-in for Minecraft's DataComponents: the tool component.
package net.minecraft.core.component;

import net.minecraft.world.item.component.Tool;

public final class DataComponents {
    public static final DataComponentType<Tool> TOOL = new DataComponentType<>("minecraft:tool");

    private DataComponents() {
    }
}
