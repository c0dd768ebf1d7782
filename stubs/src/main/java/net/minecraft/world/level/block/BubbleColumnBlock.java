// Stand-in for Minecraft's BubbleColumnBlock: the type only (no vanilla bubble column is registered here).
package net.minecraft.world.level.block;

public class BubbleColumnBlock extends Block {
    public BubbleColumnBlock(Properties properties) {
        super(properties);
    }
}
