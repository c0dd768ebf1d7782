package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.Veinminer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

import org.jspecify.annotations.Nullable;

/**
 * The ore groups. Configured custom blocks, data driven groups, the {@code c:ores/*} sub tags, the
 * vanilla ore tags and the {@code c:ores} tag together map each block to its group.
 *
 * <p>The per block table is built lazily on first use and thrown away by {@link #invalidate}, so
 * changed tags or config are picked up on the next query. Config keys look like
 * {@code #c:ores/copper} or {@code minecraft:redstone_ore}.
 */
public final class Groups {
    /**
     * Each name is both a group id and the stem of its vanilla tag: "iron" reads
     * minecraft:iron_ores and groups its blocks as "iron".
     */
    private static final List<String> VANILLA = List.of(
            "coal", "iron", "copper", "gold", "redstone", "lapis", "diamond", "emerald");

    /**
     * Only the first matching prefix is stripped, so the order matters: derive("mymod",
     * "deepslate_tin_ore") gives "mymod:tin".
     */
    private static final String[] PREFIXES = {"deepslate_", "nether_", "end_", "blackstone_", "netherrack_"};

    /** The common convention ores tag, fallback for blocks nothing else groups. */
    private static final List<TagKey<Block>> COMMON = List.of(commonTag("c", "ores"));

    /** Block to group, built lazily; {@code null} until the first build after an {@link #invalidate}. */
    private static volatile Map<Block, String> table;
    /** Blocks per group of the last build. */
    private static Map<String, Integer> sizes = Map.of();
    /** Normalized custom_blocks entries that resolved this build. */
    private static Set<String> custom = Set.of();
    /**
     * Custom_blocks entries of the last build that resolved to nothing, in config order.
     */
    private static List<String> unknown = List.of();
    /**
     * Counts every c:ores member, grouped or not; stays 0 while the common tags are ignored.
     */
    private static int oresSize;
    private static boolean ignoreCommon;

    private Groups() {
    }

    /** Drops the built table so the next query rebuilds it. */
    public static void invalidate() {
        table = null;
    }

    /** Sets whether the {@code c:ores} tags are ignored, and drops the built table. */
    public static void ignoreCommon(boolean on) {
        ignoreCommon = on;
        invalidate();
    }

    /**
     * The group of a block, or null when nothing groups it or the never tag removed it.
     */
    public static @Nullable String of(Block block) {
        // The volatile field is read once, so an invalidate after the null check cannot turn the
        // lookup into a null dereference.
        Map<Block, String> t = table;
        if (t == null) t = build();
        return t.get(block);
    }

    /** Size of the {@code #c:ores} tag at the last build, for the report. */
    public static int oresTagSize() {
        if (table == null) build();
        return oresSize;
    }

    /** Whether {@code group} is one of the custom_blocks groups in the current config. */
    public static boolean isCustom(String group) {
        if (table == null) build();
        return custom.contains(group);
    }

    /** The custom_blocks entries in the current config that resolve to no block or tag. */
    public static List<String> unknown() {
        if (table == null) build();
        return unknown;
    }

    /**
     * A config key reduced to a canonical, parseable form, or {@code null} when its id part is not a valid
     * identifier. This normalises a {@code #}-prefixed tag and nothing else; whether the block or tag
     * actually exists is a later check.
     */
    public static @Nullable String normalize(String entry) {
        String text = entry.trim();
        boolean tag = text.startsWith("#");
        // tryParse returns null for an invalid id instead of throwing.
        Identifier id = Identifier.tryParse(tag ? text.substring(1) : text);
        if (id == null) return null;
        // A bare path gets the default namespace: " stone " gives "minecraft:stone", " #c:ores/tin
        // " gives "#c:ores/tin".
        return (tag ? "#" : "") + id;
    }

    /**
     * Every block a valid config key covers: a single plain block id, or a named block tag expanded to
     * each of its blocks. {@code null} when the key is malformed or no such block or tag exists; fluids
     * and air are dropped, so the list may be empty.
     */
    public static @Nullable List<Block> resolve(String entry) {
        String norm = normalize(entry);
        if (norm == null) return null;
        List<Block> out = new ArrayList<>();
        if (norm.startsWith("#")) {
            // The id was already validated by normalize, so this parse cannot return null.
            TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.tryParse(norm.substring(1)));
            Optional<HolderSet.Named<Block>> set = BuiltInRegistries.BLOCK.get(tag);
            // A tag that is not bound gives null; a bound tag with only fluids or air gives an
            // empty list.
            if (set.isEmpty()) return null;
            for (Holder<Block> holder : set.get())
                if (usable(holder.value())) out.add(holder.value());
        } else {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(norm));
            if (block.isEmpty()) return null;
            if (usable(block.get())) out.add(block.get());
        }
        return out;
    }

    /** A real, breakable block: not a fluid, not air. */
    private static boolean usable(Block block) {
        return !(block instanceof LiquidBlock) && !block.defaultBlockState().isAir();
    }

    /** Every block tag id currently registered, as config keys (leading {@code #}). */
    public static List<String> tagNames() {
        List<String> out = new ArrayList<>();
        // getTags() is a stream, so its iterator method is cast to an Iterable for the loop.
        for (HolderSet.Named<Block> tag : (Iterable<HolderSet.Named<Block>>) BuiltInRegistries.BLOCK.getTags()::iterator)
            out.add("#" + tag.key().location());
        return out;
    }

    /**
     * The display label for a group id: non-custom groups as they are, a custom block group as the
     * block's in game name, anything else as its readable name.
     */
    public static Object label(String group) {
        // Returns either a plain String or a block's name Component, which is why the type is
        // Object.
        if (!isCustom(group)) return group;
        if (!group.startsWith("#")) {
            Identifier id = Identifier.tryParse(group);
            if (id != null) {
                Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
                if (block.isPresent()) return block.get().getName();
            }
        }
        return readable(group);
    }

    /**
     * A readable label from a key: the path, title-cased with {@code _} and {@code /} as word gaps.
     * {@code #c:ores/tin -> "Ores Tin"}, {@code minecraft:stone -> "Stone"}.
     */
    public static String readable(String entry) {
        String path = entry.startsWith("#") ? entry.substring(1) : entry;
        int colon = path.indexOf(':');
        if (colon >= 0) path = path.substring(colon + 1);
        StringBuilder out = new StringBuilder();
        for (String word : path.replace('/', ' ').replace('_', ' ').split(" ")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // A key whose path has no words, such as "c:/", comes back unchanged.
        return out.length() == 0 ? entry : out.toString();
    }

    /** Blocks per group of the last build, sorted by group. */
    public static Map<String, Integer> sizes() {
        if (table == null) build();
        return sizes;
    }

    /** The group id a c:ores member gets when nothing names it: the block's own id, prefixes stripped, {@code _ore} dropped. */
    public static String derive(String namespace, String path) {
        for (String p : PREFIXES)
            if (path.startsWith(p)) {
                path = path.substring(p.length());
                break;
            }
        // The length check keeps a bare "_ore" from becoming empty: derive("m", "_ore") stays
        // "m:_ore".
        if (path.endsWith("_ore") && path.length() > 4) path = path.substring(0, path.length() - 4);
        return namespace + ":" + path;
    }

    /**
     * Stages run in priority order and add with putIfAbsent, so the first stage that names a block
     * decides its group; the never tag runs last and overrides all of them.
     */
    private static Map<Block, String> build() {
        Map<Block, String> t = new HashMap<>();
        int ores = 0;
        Set<String> names = new LinkedHashSet<>();
        List<String> bad = new ArrayList<>();
        // custom blocks first, so they always win. A plain entry is one block, a tag expands to its
        // blocks, both on the same group. Entries resolving to nothing are reported once.
        for (String entry : Config.get().customBlocks()) {
            List<Block> blocks = resolve(entry);
            if (blocks == null) {
                bad.add(entry);
                continue;
            }
            // Cannot be null here, since resolve already accepted the entry.
            String name = normalize(entry);
            names.add(name);
            // putIfAbsent lets an earlier config entry keep a block that a later entry also names.
            for (Block b : blocks) t.putIfAbsent(b, name);
        }
        if (!bad.isEmpty())
            Veinminer.LOG.warn("Veinminer: custom_blocks entries skipped, no such block or tag is installed: {}", bad);
        // data driven groups, each bundling its tags
        for (Map.Entry<String, GroupData.Group> e : GroupData.groups().entrySet())
            for (TagKey<Block> tag : e.getValue().tags())
                for (Holder<Block> holder : BuiltInRegistries.BLOCK.get(tag).map(s -> (Iterable<Holder<Block>>) s).orElse(List.of()))
                    t.putIfAbsent(holder.value(), e.getKey());
        // families from the common tag's sub tags: each c:ores/<name> tag is a group under its own name
        if (!ignoreCommon) {
            // The TreeMap visits sub tags by name, so a block in both c:ores/copper and c:ores/tin
            // lands in "copper". The group id is the bare path, with no namespace.
            Map<String, HolderSet.Named<Block>> subtags = new TreeMap<>();
            for (HolderSet.Named<Block> tag : (Iterable<HolderSet.Named<Block>>) BuiltInRegistries.BLOCK.getTags()::iterator) {
                Identifier id = tag.key().location();
                // The length check skips a tag whose path is exactly "ores/", which would give an
                // empty group name.
                if (id.getNamespace().equals("c") && id.getPath().startsWith("ores/") && id.getPath().length() > 5)
                    subtags.put(id.getPath().substring(5), tag);
            }
            for (Map.Entry<String, HolderSet.Named<Block>> e : subtags.entrySet())
                for (Holder<Block> holder : e.getValue()) t.putIfAbsent(holder.value(), e.getKey());
        }
        // vanilla tag families, from the minecraft:*_ores tags
        for (String name : VANILLA)
            for (Holder<Block> holder : BuiltInRegistries.BLOCK.get(vanillaTag(name + "_ores")).map(s -> (Iterable<Holder<Block>>) s).orElse(List.of()))
                t.putIfAbsent(holder.value(), name);
        // vanilla ores without a family tag
        t.putIfAbsent(Blocks.NETHER_QUARTZ_ORE, "quartz");
        // These two vanilla ores have no family tag, so their groups are fixed here.
        t.putIfAbsent(Blocks.ANCIENT_DEBRIS, "netherite_scrap");
        // the common ores tag: derived ids for members nothing else grouped
        if (!ignoreCommon)
            for (TagKey<Block> commonTag : COMMON) {
                Optional<HolderSet.Named<Block>> common = BuiltInRegistries.BLOCK.get(commonTag);
                if (common.isPresent())
                    for (Holder<Block> holder : common.get()) {
                        ores++; // the whole tag size, already grouped blocks included
                        Block b = holder.value();
                        if (!t.containsKey(b)) {
                            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
                            // The derived id keeps the block's namespace:
                            // "mymod:deepslate_tin_ore" becomes "mymod:tin", a different group
                            // from the sub tag group "tin".
                            t.put(b, derive(id.getNamespace(), id.getPath()));
                        }
                    }
            }
        // the never tag removes its blocks from every group
        for (Holder<Block> holder : BuiltInRegistries.BLOCK.get(GroupData.NEVER).map(s -> (Iterable<Holder<Block>>) s).orElse(List.of()))
            t.remove(holder.value());
        // Counted after the never removal, so the sizes match what of() returns.
        Map<String, Integer> counts = new TreeMap<>();
        for (String g : t.values()) counts.merge(g, 1, Integer::sum);
        custom = Set.copyOf(names);
        unknown = List.copyOf(bad);
        sizes = counts;
        // The table is published only after custom, unknown, sizes and oresSize are set, so a
        // reader that sees a built table also sees them.
        oresSize = ores;
        table = t;
        return t;
    }

    private static TagKey<Block> commonTag(String namespace, String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(namespace, path));
    }

    private static TagKey<Block> vanillaTag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }

    /** The group bookkeeping: {@code #c:ores holds N blocks; M groups (...)}. */
    public static String report() {
        Map<String, Integer> s = sizes();
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : s.entrySet()) parts.add(e.getKey() + "=" + e.getValue());
        // For example: "#c:ores holds 42 blocks; 2 groups (copper=6, iron=4)".
        return "#c:ores holds " + oresTagSize() + " blocks; " + s.size() + " groups (" + String.join(", ", parts) + ")";
    }

    static void logReport() {
        Veinminer.LOG.info("Veinminer: {}", report());
    }
}
