// Stand-in for Minecraft's Component: chat text, literal or translated. A dedicated server has
// no mod language files, so a translated text shows its fallback (or its key), as there.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    /** The arguments of a translated text as plain strings. */
    static Object[] plain(Object[] args) {
        List<Object> out = new ArrayList<>();
        for (Object a : args) out.add(a instanceof Component c ? c.getString() : String.valueOf(a));
        return out.toArray();
    }
}
