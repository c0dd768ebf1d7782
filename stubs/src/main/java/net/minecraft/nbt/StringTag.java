// Stand-in for Minecraft's nbt StringTag: a text value.
package net.minecraft.nbt;

import java.util.Objects;

public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value);
    }

    /** SNBT form: in double quotes, with quotes and backslashes escaped. */
    @Override
    public String toString() {
        return quote(value);
    }

    static String quote(String text) {
        // Only double quotes; the game may pick single ones.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
