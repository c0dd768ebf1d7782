// Stand-in for Minecraft's nbt DoubleTag: a double value.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    /** SNBT form. */
    @Override
    public String toString() {
        return value + "d";
    }
}
