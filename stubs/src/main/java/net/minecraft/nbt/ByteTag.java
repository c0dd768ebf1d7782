// Stand-in for Minecraft's nbt ByteTag: a byte value (NBT keeps booleans as bytes).
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    /** SNBT form. */
    @Override
    public String toString() {
        return value + "b";
    }
}
