// Stand-in for Minecraft's HolderLookup: registries as codecs see them.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        /** Codecs here refer to no registry entries, so the plain ops serve. */
        default <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
            return ops;
        }
    }
}
