// Stand-in for Minecraft's KeyMapping: a named control and the key bound to it.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String key;

    public KeyMapping(String name, String key) {
        this.name = name;
        this.key = key;
    }

    /** The bound key's name as the player reads it, e.g. "Left Shift". */
    public Component getTranslatedKeyMessage() {
        // The stored key string is used as the translation key itself, whereas the game keeps a
        // key code and asks it for its display name.
        return Component.translatable(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
