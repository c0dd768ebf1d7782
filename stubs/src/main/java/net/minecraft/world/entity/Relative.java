// Stand-in for Minecraft's Relative: which parts of a teleport are relative to where the entity was
// (the mod names none, so all are absolute).
package net.minecraft.world.entity;

public enum Relative {
}
