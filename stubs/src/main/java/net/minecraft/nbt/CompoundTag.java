// Stand-in for Minecraft's nbt CompoundTag: named tags, in the order they were put.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** A deep copy: editing it leaves this tag as it is. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, copyOf(tag)));
        return copy;
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    /** Puts {@code tag} under {@code key}; returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** The tag under {@code key}, or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** The number under {@code key} as an int, or {@code fallback} when there is none. */
    public int getIntOr(String key, int fallback) {
        return switch (tags.get(key)) {
            case IntTag t -> t.value();
            case ByteTag t -> t.value();
            case LongTag t -> (int) t.value();
            // The cast cuts toward zero, so -1.5 gives -1 here; the game's double tag floors it,
            // giving -2.
            case DoubleTag t -> (int) t.value();
            case null, default -> fallback;
        };
    }

    /** The text under {@code key}, or {@code fallback} when there is none. */
    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag t ? t.value() : fallback;
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /**
     * Copies every tag of {@code other} into this one; where both hold a compound under one key,
     * those two are merged in turn. Returns this tag.
     */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, tag) -> {
            if (tag instanceof CompoundTag inner && tags.get(key) instanceof CompoundTag mine) {
                mine.merge(inner);
            } else {
                tags.put(key, copyOf(tag));
            }
        });
        return this;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    /** The entries, live, for the other nbt classes. */
    Map<String, Tag> entries() {
        return tags;
    }

    /** SNBT form, e.g. {a:1,b:"x"}. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((key, tag) -> {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(tag);
        });
        return out.append('}').toString();
    }

    /** A copy of {@code tag} that shares nothing changeable with it. */
    static Tag copyOf(Tag tag) {
        return switch (tag) {
            case CompoundTag c -> c.copy();
            case ListTag l -> l.copy();
            default -> tag;
        };
    }
}
