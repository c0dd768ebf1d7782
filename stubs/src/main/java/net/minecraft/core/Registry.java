// Stand-in for Minecraft's Registry: ids to entries in registration order, plus the tags
// loaded from data packs.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new HashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new HashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key.identifier(), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return registry.add(Identifier.parse(id), value);
    }

    public synchronized <E extends T> E add(Identifier id, E value) {
        // Only a duplicate id is refused; the game's registries also refuse any entry added after
        // they are frozen, and this one never freezes.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.identifier());
        byId.put(id, value);
        ids.put(value, id);
        holders.put(value, new Holder.Reference<>(value));
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Identifier getKey(T value) {
        return ids.get(value);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
        return getOptional(id.identifier()).map(holders::get);
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> id) {
        return get(id).orElseThrow(() -> new IllegalStateException("Missing " + id));
    }

    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    public Stream<HolderSet.Named<T>> getTags() {
        return tags.values().stream();
    }

    public Set<Identifier> keySet() {
        return byId.keySet();
    }

    public Holder.Reference<T> wrapAsHolder(T value) {
        return holders.get(value);
    }

    /** Whether the entry is in the tag; false for an unknown tag. */
    public boolean isIn(TagKey<T> tag, T value) {
        HolderSet.Named<T> set = tags.get(tag);
        if (set == null) return false;
        for (Holder<T> h : set) if (h.value() == value) return true;
        return false;
    }

    /** Replaces every tag at once, as a data-pack load does; ids of unknown entries are skipped. */
    public void bindTags(Map<Identifier, List<Identifier>> resolved) {
        Map<TagKey<T>, HolderSet.Named<T>> out = new LinkedHashMap<>();
        for (Map.Entry<Identifier, List<Identifier>> e : resolved.entrySet()) {
            List<Holder<T>> list = new ArrayList<>();
            for (Identifier id : e.getValue()) {
                T v = byId.get(id);
                if (v != null) list.add(holders.get(v));
            }
            TagKey<T> tag = TagKey.create(key, e.getKey());
            out.put(tag, new HolderSet.Named<>(tag, list));
        }
        tags = out;
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }
}
