// Stand-in for Minecraft's nbt IntTag: an int value.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    /** SNBT form. */
    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
