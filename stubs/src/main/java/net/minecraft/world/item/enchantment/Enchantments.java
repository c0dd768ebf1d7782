// Stand-in for Minecraft's Enchantments: the keys of the enchantments the mod names, and the
// enchantment registry that holds them (in the game it is read from the data packs).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final Registry<Enchantment> REGISTRY = new Registry<>(Registries.ENCHANTMENT);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String id) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(id));
        Registry.register(REGISTRY, key, new Enchantment());
        return key;
    }
}
