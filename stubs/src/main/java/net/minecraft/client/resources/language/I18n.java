// Stand-in for Minecraft's I18n: a key translated through the loaded language, formatted with its
// arguments; a missing key comes back as itself.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
