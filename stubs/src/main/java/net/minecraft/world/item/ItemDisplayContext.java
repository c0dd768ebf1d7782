// Stand-in for Minecraft's ItemDisplayContext: how an item display shows its item.
package net.minecraft.world.item;

/**
 * Holds only three of the game's contexts.
 */
public enum ItemDisplayContext { NONE, GROUND, FIXED }
