// Stand-in for Minecraft's nbt ListTag: an ordered list of tags, all of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public ListTag() {
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Appends {@code tag}; a tag of another type than the ones already held is refused (false). */
    public boolean add(Tag tag) {
        if (!tags.isEmpty() && tags.get(0).getClass() != tag.getClass()) {
            return false;
        }
        return tags.add(tag);
    }

    public Tag get(int index) {
        return tags.get(index);
    }

    /** The elements, live, for the other nbt classes. */
    List<Tag> elements() {
        return tags;
    }

    ListTag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.tags.add(CompoundTag.copyOf(tag)));
        return copy;
    }

    /** SNBT form, e.g. ["a","b"]. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        tags.forEach(tag -> parts.add(tag.toString()));
        return "[" + String.join(",", parts) + "]";
    }
}
