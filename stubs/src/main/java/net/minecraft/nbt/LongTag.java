// Stand-in for Minecraft's nbt LongTag: a long value.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    /** SNBT form. */
    @Override
    public String toString() {
        return value + "L";
    }
}
