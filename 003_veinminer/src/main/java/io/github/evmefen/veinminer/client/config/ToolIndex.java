package io.github.evmefen.veinminer.client.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Everything the tool picker can offer: every item in the registry, and every item tag
 * the loaded registries know. Item tags exist only once a world has loaded, so the tag
 * list is empty before then.
 */
final class ToolIndex {

    /**
     * The lower field is the lowercased display name that searches and sorting compare against.
     */
    record Entry(String id, String name, String lower, Item item) {}

    record Tag(String id, String name, int size, @Nullable Item first) {}

    private ToolIndex() {}

    /** Every registered item, sorted by display name. */
    static List<Entry> items() {
        List<Entry> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Air is left out here, and item(String) also maps it to null, so air never shows up
            // as a pickable tool.
            if (item == Items.AIR) {
                continue;
            }
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            String name = item.getDefaultInstance().getHoverName().getString();
            out.add(new Entry(id, name, name.toLowerCase(Locale.ROOT), item));
        }
        // Sorting by the lowercased name puts names in case-blind order. Equal names fall back to
        // the id, so each refresh gives the same order.
        out.sort(java.util.Comparator.comparing(Entry::lower).thenComparing(Entry::id));
        return out;
    }

    /** Every item tag the loaded registries know, sorted by id; empty before a world loads. */
    static List<Tag> tags() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }
        try {
            List<Tag> out = new ArrayList<>();
            Compat.itemTags().forEach(named -> {
                String id = named.key().location().toString();
                // This stays null for a tag with no items, and icon(Item) then gives an empty
                // stack.
                Item first = named.stream().map(h -> h.value()).findFirst().orElse(null);
                out.add(new Tag(id, BlockIndex.tagName(id), named.size(), first));
            });
            out.sort(java.util.Comparator.comparing(Tag::id));
            return out;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** The item with this id, or null when there is no such item. */
    static @Nullable Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null) {
            return null;
        }
        Optional<Item> found = BuiltInRegistries.ITEM.getOptional(key);
        return found.filter(i -> i != Items.AIR).orElse(null);
    }

    static String idOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    static ItemStack icon(@Nullable Item item) {
        return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
    }

    /** The name to show for a list entry, noting ids and tags the registry cannot find. */
    static String label(String entry) {
        if (entry.startsWith("#")) {
            String id = entry.substring(1);
            List<Tag> known = tags();
            // An empty tag list means the tags cannot be checked, so an unverified tag is still
            // labelled as a tag rather than "(not found)".
            if (!known.isEmpty() && known.stream().noneMatch(t -> t.id().equals(id))) {
                return entry + " (not found)";
            }
            return BlockIndex.tagName(id) + " (tag)";
        }
        Item item = item(entry);
        return item == null ? entry + " (not found)" : item.getDefaultInstance().getHoverName().getString();
    }

    static ItemStack icon(String entry) {
        if (entry.startsWith("#")) {
            String id = entry.substring(1);
            for (Tag t : tags()) {
                if (t.id().equals(id)) {
                    return icon(t.first());
                }
            }
            // An unknown tag, or any tag before a world loads, gets no icon.
            return ItemStack.EMPTY;
        }
        return icon(item(entry));
    }
}
