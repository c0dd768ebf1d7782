// Stand-in for Minecraft's RegistryAccess: the game's registries by key (blocks, items, block-entity
// types, enchantments).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantments;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Only these four registries are searched and any other key throws, though the game's
        // registry access holds every registry.
        for (Registry<?> r : new Registry<?>[]{BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE, Enchantments.REGISTRY}) {
            if (r.key().equals(key)) return (Registry<T>) r;
        }
        throw new IllegalStateException("Missing registry " + key);
    }
}
