package io.github.evmefen.veinminer.client.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;

import org.jspecify.annotations.Nullable;

/**
 * Everything the settings search knows about on its own: the block registry and the block tag registry.
 */
final class BlockIndex {

    /** One searchable block, lowercased once so filtering never re-cases each keystroke. */
    record Entry(String id, String name, String lower, Block block) {
    }

    /** One block tag plus how many blocks carry it. */
    record Tag(String id, String name, int size, @Nullable Block first) {
    }

    private BlockIndex() {
    }

    // ────────── Blocks ──────────

    static List<Entry> blocks() {
        List<Entry> out = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            // Air, fluids, bubble columns and item-less blocks are skipped, since none of them has
            // an item to show as an icon.
            if (block.defaultBlockState().isAir()
                    || block instanceof LiquidBlock
                    || block instanceof BubbleColumnBlock
                    || block.asItem() == Items.AIR) {
                continue;
            }
            // Blocks no tool can break are left out of the index.
            if (unbreakable(block)) {
                continue;
            }
            // The full registry id, for example "minecraft:stone"; this is the form stored in the
            // player's list.
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            String name = block.getName().getString();
            out.add(new Entry(id, name, name.toLowerCase(Locale.ROOT), block));
        }
        // Sorted once, here, by name and then id.
        out.sort(Comparator.comparing(Entry::lower).thenComparing(Entry::id));
        return out;
    }

    /**
     * True for a block whose default state reports a negative destroy speed.
     */
    private static boolean unbreakable(Block block) {
        try {
            // Asked against an empty world at the origin, so only the default state's base speed
            // is seen, never a per-position one.
            return block.defaultBlockState().getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) < 0.0F;
        } catch (RuntimeException e) {
            // A block that cannot be asked is kept in the list.
            return false;
        }
    }

    // ────────── Tags ──────────

    /** Every block tag the running registry has. Empty while no level is loaded. */
    static List<Tag> tags() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }
        try {
            List<Tag> out = new ArrayList<>();
            Compat.blockTags().forEach(named -> {
                String id = named.key().location().toString();
                // The tag's first block, used as its icon; null for a tag with no blocks.
                Block first = named.stream().map(Holder::value).findFirst().orElse(null);
                out.add(new Tag(id, tagName(id), named.size(), first));
            });
            // Sorted by id, so tag search results keep a stable order.
            out.sort(Comparator.comparing(Tag::id));
            return out;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * The registry block for a config id, or null for anything that is not one — a tag like {@code #minecraft:logs} included.
     */
    static @Nullable Block block(String id) {
        // A malformed id gives null here rather than an exception.
        Identifier key = Identifier.tryParse(id);
        if (key == null) {
            return null;
        }
        Optional<Block> found = BuiltInRegistries.BLOCK.getOptional(key);
        return found.orElse(null);
    }

    // ────────── Icons ──────────

    /**
     * Blocks with a block entity never vein; the menu uses this to say so.
     */
    static boolean holdsItems(Block block) {
        return block instanceof EntityBlock;
    }

    static String idOf(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /**
     * The block's item as an icon, or an empty stack for no block.
     */
    static ItemStack icon(@Nullable Block block) {
        return block == null ? ItemStack.EMPTY : block.asItem().getDefaultInstance();
    }

    static String tagName(String id) {
        int colon = id.indexOf(':');
        // "minecraft:mineable/pickaxe" becomes "mineable_pickaxe" before it is prettified; an id
        // with no colon is used whole.
        return VeinminerScreen.pretty((colon < 0 ? id : id.substring(colon + 1)).replace('/', '_'));
    }

    static String label(String entry) {
        if (entry.startsWith("#")) {
            String id = entry.substring(1);
            // An empty list means no world is loaded yet, not that the tag is unknown.
            List<Tag> known = tags();
            // With no world loaded, every tag is labelled as a tag and none as "not found".
            if (!known.isEmpty() && known.stream().noneMatch(t -> t.id().equals(id))) {
                return entry + " (not found)";
            }
            return tagName(id) + " (tag)";
        }
        Block block = block(entry);
        return block == null ? entry + " (not found)" : block.getName().getString();
    }

    /**
     * What to draw beside a list entry: the first block of a tag, or the block itself; empty when it cannot be looked up.
     */
    static ItemStack icon(String entry) {
        if (entry.startsWith("#")) {
            String id = entry.substring(1);
            // A linear scan over a freshly built tag list, repeated on every call.
            for (Tag t : tags()) {
                if (t.id().equals(id)) {
                    return icon(t.first());
                }
            }
            return ItemStack.EMPTY;
        }
        return icon(block(entry));
    }

}
