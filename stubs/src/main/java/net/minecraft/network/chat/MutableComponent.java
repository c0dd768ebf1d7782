// Stand-in for Minecraft's MutableComponent: a text with style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jspecify.annotations.Nullable;

public final class MutableComponent implements Component {
    private final @Nullable String text;
    private final @Nullable String key;
    private final @Nullable String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(@Nullable String text, @Nullable String key, @Nullable String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) {
        return append(Component.literal(s));
    }

    public @Nullable String key() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            sb.append(text);
        } else {
            String pattern = Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key) : fallback != null ? fallback : key;
            try {
                // String.format accepts every Java conversion; the game parses only %s and %n$s.
                sb.append(String.format(pattern, Component.plain(args)));
            } catch (IllegalFormatException e) {
                sb.append(pattern);
            }
        }
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
