package io.github.evmefen.veinminer.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.function.Supplier;

import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_7225;

/** Loads and saves world data through a {@code Codec} into NBT. */
final class SavedCodec {
    private SavedCodec() {
    }

    /** Reads {@code tag} through {@code codec}; a tag it cannot read becomes {@code fallback} and one bad tag cannot crash the world. */
    static <T> T load(Codec<T> codec, class_2487 tag, class_7225.class_7874 lookup, Supplier<T> fallback) {
        // A parse error is dropped without logging, and the fallback is used.
        return codec.parse(ops(lookup), tag).result().orElseGet(fallback);
    }

    /** Merges the encoded value into {@code out} rather than replacing it, so a tag already holding sibling fields keeps them. */
    static <T> class_2487 save(Codec<T> codec, T value, class_2487 out, class_7225.class_7874 lookup) {
        class_2520 encoded = codec.encodeStart(ops(lookup), value).result().orElse(null);
        // A failed encode, or one that is not a compound, leaves out unchanged.
        if (encoded instanceof class_2487 c) out.method_10543(c);
        return out;
    }

    /** Registry-aware so codecs that refer to registry entries resolve them. */
    private static DynamicOps<class_2520> ops(class_7225.class_7874 lookup) {
        return lookup.method_57093(class_2509.field_11560);
    }
}
