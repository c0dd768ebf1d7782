// Stand-in for the Profet Settings library's Gfx: the 2-D painter previews draw with, a stack of
// affine transforms (JOML Matrix3x2f) and an alpha multiplier over the screen's recording; each
// draw is recorded with its transformed bounds.
package io.github.evmefen.profetsettings;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public final class Gfx {
    /** Multiplies the alpha of every later draw. */
    public float alpha = 1f;
    private final GuiGraphicsExtractor g;
    private final Font font;
    private final Deque<Matrix3x2f> stack = new ArrayDeque<>();
    private Matrix3x2f pose = new Matrix3x2f();

    Gfx(GuiGraphicsExtractor g, Font font) {
        this.g = g;
        this.font = font;
    }

    public void push() {
        stack.push(new Matrix3x2f(pose));
    }

    public void pop() {
        pose = stack.pop();
    }

    public void pushTranslate(float x, float y) {
        push();
        translate(x, y);
    }

    public void translate(float x, float y) {
        pose.translate(x, y);
    }

    public void scale(float x, float y) {
        pose.scale(x, y);
    }

    public void mul(Matrix3x2f m) {
        pose.mul(m);
    }

    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(tex, x, y, u, v, w, h, w, h, texW, texH, -1);
    }

    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH, int argb) {
        blit(tex, x, y, u, v, w, h, w, h, texW, texH, argb);
    }

    /** The region (u, v, regionW x regionH) of a texW x texH texture over (x, y, w x h); negative sizes mirror. */
    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int regionW, int regionH, int texW, int texH,
            int argb) {
        int[] b = bounds(x, y, w, h);
        g.blit(tex, b[0], b[1], b[2], b[3], tint(argb));
    }

    public void sprite(Identifier sprite, int x, int y, int w, int h) {
        int[] b = bounds(x, y, w, h);
        g.sprite(sprite, b[0], b[1], b[2], b[3], tint(-1));
    }

    public void rect(int x, int y, int w, int h, int argb) {
        int[] b = bounds(x, y, w, h);
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], tint(argb));
    }

    public int vanillaWidth(String text) {
        return font.width(text);
    }

    public void vanilla(String text, int x, int y, int argb, boolean shadow) {
        int[] b = bounds(x, y, 0, 0);
        g.text(font, text, b[0], b[1], tint(argb));
    }

    public void item(ItemStack stack, int x, int y) {
        int[] b = bounds(x, y, 16, 16);
        g.item(stack, b[0], b[1]);
    }

    /** The stack's count, and its durability bar once worn. */
    public void itemDecorations(ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) {
            String n = Integer.toString(stack.getCount());
            vanilla(n, x + 17 - vanillaWidth(n), y + 9, -1, true);
        }
        if (stack.isDamageableItem() && stack.getDamageValue() > 0) {
            int bar = Math.round(13f - stack.getDamageValue() * 13f / stack.getMaxDamage());
            rect(x + 2, y + 13, 13, 2, 0xFF000000);
            rect(x + 2, y + 13, Math.max(0, bar), 1, 0xFF00FF00);
        }
    }

    /** A key cap naming the key bound to the control, centred on centerX. */
    public void binding(KeyMapping key, float centerX, float y, float size, boolean pressed) {
        String name = key.getTranslatedKeyMessage().getString();
        int w = Math.round((vanillaWidth(name) + 8) * size);
        int x = Math.round(centerX - w / 2f);
        rect(x, Math.round(y), w, Math.round(14 * size), pressed ? 0xFF808080 : 0xFFC6C6C6);
        vanilla(name, x + Math.round(4 * size), Math.round(y + (pressed ? 4 : 3) * size), 0xFF000000, false);
    }

    /** The screen box covering the transformed rectangle. */
    private int[] bounds(int x, int y, int w, int h) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int[] c : new int[][] {{x, y}, {x + w, y}, {x, y + h}, {x + w, y + h}}) {
            Vector2f p = pose.transformPosition(new Vector2f(c[0], c[1]));
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return new int[] {Math.round(minX), Math.round(minY), Math.round(maxX - minX), Math.round(maxY - minY)};
    }

    private int tint(int argb) {
        int a = Math.round((argb >>> 24) * Math.clamp(alpha, 0f, 1f));
        return a << 24 | argb & 0xFFFFFF;
    }
}
