// Stand-in for Minecraft's Language: translated strings by key, from the lang files that were
// loaded (none on a dedicated server).
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance = new Language(new HashMap<>());

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Map<String, String> strings) {
        instance = new Language(new HashMap<>(strings));
    }

    public boolean has(String key) {
        return key != null && strings.containsKey(key);
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }
}
