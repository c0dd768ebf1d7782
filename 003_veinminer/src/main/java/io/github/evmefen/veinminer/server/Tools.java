package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.Veinminer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The custom_tools config entries resolved against the live registries. Item entries go
 * into one set, #tag entries are checked in turn. Entries that name nothing installed are
 * left out and reported in the log.
 */
public final class Tools {

    /**
     * items is the volatile publication point. tags and unknown are plain fields, written before
     * items is set.
     */
    private static volatile Set<Item> items; // null: list changed, rebuild on the next read
    private static List<TagKey<Item>> tags = List.of();
    private static List<String> unknown = List.of();

    private Tools() {
    }

    public static void invalidate() {
        items = null;
    }

    /** Whether the stack is a listed item or in a listed tag. */
    public static boolean listed(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Set<Item> set = items;
        // The first check after invalidate pays for the rebuild.
        if (set == null) set = build();
        if (set.contains(stack.getItem())) return true;
        // Tags are checked only after the item set misses.
        for (TagKey<Item> tag : tags) {
            if (stack.is(tag)) return true;
        }
        return false;
    }

    /** Entries skipped by the last build. */
    public static List<String> unknown() {
        // Rebuilds after invalidate, so the list matches the current config.
        if (items == null) build();
        return unknown;
    }

    /** The normalized id of a custom_tools entry for saving, or null if it is not an id. */
    @Nullable
    public static String normalize(String entry) {
        String text = entry.trim();
        boolean tag = text.startsWith("#");
        // tryParse returns null for an invalid id. For example, " #logs " becomes
        // "#minecraft:logs" and "stone" becomes "minecraft:stone".
        Identifier id = Identifier.tryParse(tag ? text.substring(1) : text);
        if (id == null) return null;
        return (tag ? "#" : "") + id;
    }

    /** Whether a normalized id names something in this installation's registry. */
    public static boolean exists(String norm) {
        // The precondition is a value from normalize, so the parse below is not null.
        if (norm.startsWith("#")) {
            return BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM,
                    Identifier.tryParse(norm.substring(1)))).isPresent();
        }
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(norm));
        // Air counts as nonexistent, so it can never be listed as a tool.
        return item.isPresent() && item.get() != Items.AIR;
    }

    /** The item tags that exist right now, '#'-prefixed. */
    public static List<String> tagNames() {
        List<String> out = new ArrayList<>();
        // The cast turns the stream's iterator into an Iterable for the for-each loop.
        for (HolderSet.Named<Item> tag : (Iterable<HolderSet.Named<Item>>) BuiltInRegistries.ITEM.getTags()::iterator) {
            out.add("#" + tag.key().location());
        }
        return out;
    }

    private static Set<Item> build() {
        Set<Item> set = new HashSet<>();
        List<TagKey<Item>> tagList = new ArrayList<>();
        List<String> bad = new ArrayList<>();
        for (String entry : Config.get().customTools()) {
            String norm = normalize(entry);
            if (norm == null || !exists(norm)) {
                bad.add(entry);
            } else if (norm.startsWith("#")) {
                tagList.add(TagKey.create(Registries.ITEM,
                        Identifier.tryParse(norm.substring(1))));
            } else {
                // exists passed above, so this lookup is present.
                set.add(BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(norm)).get());
            }
        }
        if (!bad.isEmpty()) {
            Veinminer.LOG.warn("Veinminer: custom_tools entries skipped, no such item or tag is installed: {}", bad);
        }
        // These are written before items, so a reader that sees the new set also sees the new
        // tags.
        tags = List.copyOf(tagList);
        unknown = List.copyOf(bad);
        items = set; // last, so a concurrent read never sees half the list
        return set;
    }
}
