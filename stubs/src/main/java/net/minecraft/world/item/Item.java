// Stand-in for Minecraft's Item: an item type with its stack size, durability and tool rules.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.Tool;

import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getMaxDamage() {
        return properties.maxDamage;
    }

    public @Nullable Tool tool() {
        return properties.tool;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        String prefix = properties.blockPrefix ? "block." : "item.";
        // Built from the registry key, with a fallback when unregistered; the game builds it from
        // the id set in Properties and fails without one.
        return id == null ? "item.unregistered" : prefix + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        int maxDamage;
        @Nullable Tool tool;
        boolean blockPrefix;
        @Nullable ResourceKey<Item> id;

        public Properties durability(int max) {
            maxDamage = max;
            return this;
        }

        public Properties tool(Tool rules) {
            tool = rules;
            return this;
        }

        public Properties setId(ResourceKey<Item> key) {
            id = key;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            blockPrefix = true;
            return this;
        }
    }
}
