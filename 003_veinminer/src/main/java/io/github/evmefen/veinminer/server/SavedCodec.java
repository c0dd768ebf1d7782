package io.github.evmefen.veinminer.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** Loads and saves world data through a {@code Codec} into NBT. */
final class SavedCodec {
    private SavedCodec() {
    }

    /** Reads {@code tag} through {@code codec}; a tag it cannot read becomes {@code fallback} and one bad tag cannot crash the world. */
    static <T> T load(Codec<T> codec, CompoundTag tag, HolderLookup.Provider lookup, Supplier<T> fallback) {
        // A parse error is dropped without logging, and the fallback is used.
        return codec.parse(ops(lookup), tag).result().orElseGet(fallback);
    }

    /** Merges the encoded value into {@code out} rather than replacing it, so a tag already holding sibling fields keeps them. */
    static <T> CompoundTag save(Codec<T> codec, T value, CompoundTag out, HolderLookup.Provider lookup) {
        Tag encoded = codec.encodeStart(ops(lookup), value).result().orElse(null);
        // A failed encode, or one that is not a compound, leaves out unchanged.
        if (encoded instanceof CompoundTag c) out.merge(c);
        return out;
    }

    /** Registry-aware so codecs that refer to registry entries resolve them. */
    private static DynamicOps<Tag> ops(HolderLookup.Provider lookup) {
        return lookup.createSerializationContext(NbtOps.INSTANCE);
    }
}
