// Stand-in for Minecraft's Font: measures text at a fixed 6 GUI pixels per character (nothing is drawn).
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
