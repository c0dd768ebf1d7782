// Stand-in for Minecraft's nbt Tag: one value of the game's named binary tag (NBT) data.
package net.minecraft.nbt;

/**
 * No short, float or array tags, unlike the game's.
 */
public sealed interface Tag permits CompoundTag, ListTag, StringTag, ByteTag, IntTag, LongTag, DoubleTag, EndTag {
}
