// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen draws in one frame (texts,
// items, fills, texture blits, sprites and the tooltip) in GUI coordinates; nothing is rasterised.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One recorded draw: kind (text, item, fill, blit, sprite, tooltip), what (text or id), bounds and ARGB colour. */
    public record Draw(String kind, String what, int x, int y, int w, int h, int color) {
    }

    private final List<Draw> draws = new ArrayList<>();
    private Draw tooltip;

    public void text(Font font, String text, int x, int y, int color) {
        draws.add(new Draw("text", text, x, y, font.width(text), font.lineHeight, color));
    }

    public void item(ItemStack stack, int x, int y) {
        draws.add(new Draw("item", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), x, y, 16, 16, -1));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = new Draw("tooltip", text.getString(), x, y, font.width(text.getString()), font.lineHeight, -1);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        draws.add(new Draw("fill", "", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color));
    }

    /** A texture file (a full path such as minecraft:textures/block/stone.png) drawn over the given bounds. */
    public void blit(Identifier texture, int x, int y, int w, int h, int color) {
        draws.add(new Draw("blit", texture.toString(), x, y, w, h, color));
    }

    /** A GUI atlas sprite (such as hud/hotbar) drawn over the given bounds. */
    public void sprite(Identifier sprite, int x, int y, int w, int h, int color) {
        draws.add(new Draw("sprite", sprite.toString(), x, y, w, h, color));
    }

    /** Everything drawn so far, the tooltip last. */
    public List<Draw> draws() {
        List<Draw> out = new ArrayList<>(draws);
        if (tooltip != null) out.add(tooltip);
        return out;
    }
}
