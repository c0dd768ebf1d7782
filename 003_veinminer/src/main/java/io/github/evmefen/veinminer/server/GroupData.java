package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.Veinminer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * Data-defined vein groups, from {@code data/<ns>/veinminer/group/<path>.json}.
 *
 * <p>Files are grouped by their path; several files with the same path, in any
 * namespace, contribute to one group.
 */
public final class GroupData {
    private GroupData() {}

    public static final Identifier ID = Identifier.fromNamespaceAndPath("veinminer", "groups");

    /** The {@code veinminer:never} block tag. */
    public static final TagKey<Block> NEVER = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("veinminer", "never"));

    /** A {@code null} cap leaves the limit to the config. */
    public record Group(List<TagKey<Block>> tags, @Nullable Integer maxBlocks, GroupDef.Tool tool, boolean defaultOn) {}

    /**
     * Each field is replaced whole by an immutable map, so readers on other threads see either the
     * old set or the new one, never a partial one.
     */
    private static volatile Map<String, Group> groups = Map.of();
    private static volatile Map<Identifier, GroupDef> loaded = Map.of();
    private static volatile int applied;

    public static PreparableReloadListener listener() {
        return new Listener();
    }

    /** Every definition last loaded from data, by file id. */
    public static Map<Identifier, GroupDef> loaded() {
        return loaded;
    }

    /** Bumped on every apply. */
    public static int applied() {
        return applied;
    }

    public static Map<String, Group> groups() {
        return groups;
    }

    /** The data's cap for a group it has one on; the configured one for every other. */
    public static int cap(String group, int configCap) {
        Group g = groups.get(group);
        // A data cap of 64 returns 64 whatever the config says. Without a data cap, configCap is
        // returned unchanged.
        return g != null && g.maxBlocks() != null ? g.maxBlocks() : configCap;
    }

    /** The tool a group requires; {@code PICKAXE} when no data defines the group. */
    public static GroupDef.Tool tool(String group) {
        Group g = groups.get(group);
        return g != null ? g.tool() : GroupDef.Tool.PICKAXE;
    }

    /** Groups that are off by default when no data defines them. */
    private static final Set<String> SHIPPED_OFF =
            Set.of("dirt", "sand", "gravel", "clay");

    /**
     * Whether a group is on by default: the data's verdict if it defines the
     * group, otherwise on unless it is one of {@link #SHIPPED_OFF}.
     */
    public static boolean defaultOn(String group) {
        Group g = groups.get(group);
        return g != null ? g.defaultOn() : !SHIPPED_OFF.contains(group);
    }

    private static final class Listener extends SimpleJsonResourceReloadListener<GroupDef> {
        Listener() {
            super(GroupDef.CODEC, FileToIdConverter.json("veinminer/group"));
        }

        @Override
        protected void apply(Map<Identifier, GroupDef> defs, ResourceManager manager, ProfilerFiller profiler) {
            GroupData.apply(defs);
        }
    }

    /** Fold definitions into groups by path; several files may contribute to one. */
    public static void apply(Map<Identifier, GroupDef> defs) {
        // Sorted so the merge order does not depend on resource-pack order.
        List<Identifier> ids = new ArrayList<>(defs.keySet());
        // A null comparator sorts by the ids' natural order, so namespace and path decide the
        // merge order.
        ids.sort(null);
        Map<String, List<TagKey<Block>>> tags = new TreeMap<>();
        Map<String, Integer> caps = new TreeMap<>();
        Map<String, GroupDef.Tool> tools = new TreeMap<>();
        Map<String, Boolean> defaults = new TreeMap<>();
        for (Identifier id : ids) {
            GroupDef def = defs.get(id);
            // Each file contributes its one tag. The list follows the sorted id order.
            tags.computeIfAbsent(id.getPath(), k -> new ArrayList<>()).add(def.blocks());
            // The largest cap among the files wins. For example, 64 and 128 give 128. If no file
            // sets a cap, the group gets null and falls back to the config.
            if (def.maxBlocks() != null) caps.merge(id.getPath(), def.maxBlocks(), Math::max);
            // CORRECT wins if any file asks for it.
            tools.merge(id.getPath(), def.tool(), (a, b) ->
                    a == GroupDef.Tool.CORRECT || b == GroupDef.Tool.CORRECT ? GroupDef.Tool.CORRECT : GroupDef.Tool.PICKAXE);
            // On only if every file leaves it on.
            defaults.merge(id.getPath(), def.defaultOn(), (a, b) -> a && b);
        }
        Map<String, Group> out = new TreeMap<>();
        tags.forEach((name, list) -> out.put(name,
                new Group(List.copyOf(list), caps.get(name), tools.get(name), defaults.get(name))));
        // Groups are published before loaded and the counter, and invalidation follows, so
        // anything rebuilt afterwards sees the new groups.
        groups = Map.copyOf(out);
        loaded = Map.copyOf(defs);
        applied++;
        Groups.invalidate();
        Veinminer.LOG.info("Veinminer: data groups {}", ids);
    }
}
