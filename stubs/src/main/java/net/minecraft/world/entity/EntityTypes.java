// Stand-in for Minecraft's EntityTypes: the entity kinds the mod spawns.
package net.minecraft.world.entity;

public final class EntityTypes {
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("minecraft:item_display");
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("minecraft:block_display");
    public static final EntityType<Entity> ITEM = new EntityType<>("minecraft:item");
    public static final EntityType<Entity> EXPERIENCE_ORB = new EntityType<>("minecraft:experience_orb");
    public static final EntityType<Entity> PLAYER = new EntityType<>("minecraft:player");
    public static final EntityType<Entity> FALLING_BLOCK = new EntityType<>("minecraft:falling_block");

    private EntityTypes() {
    }
}
