// Stand-in for Minecraft's GameRule: a rule's name and default value.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String name, T defaultValue) {
}
