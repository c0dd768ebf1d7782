package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.profetsettings.Gfx;

import java.util.Random;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/**
 * Isometric projection and drawing helpers shared by the preview scenes:
 * shaded block faces, ground shadows, mining chips and the text note.
 */
final class Diorama {
    /** Diorama size in display points. */
    static final int W = 198, H = 150;
    /** Anchor of the projection. */
    static final int AX = W / 2, AY = 71;
    static final float HX = 32f, HZ = 16f; // screen step per world x / z unit
    /** Screen step per world y unit, and one world unit in display points. */
    static final float TALL = 40f, UNIT = 45.25f;

    private Diorama() {}

    /** Textures for the three visible faces of a box. */
    record Look(Identifier top, Identifier left, Identifier right) {
        static Look all(Identifier tex) { return new Look(tex, tex, tex); }
    }

    private static Identifier art(String name) {
        return Identifier.tryParse("veinminer:textures/gui/preview/" + name + ".png");
    }

    private static final Identifier GLOW = art("glow");

    /** Glow behind the diorama, drawn from a double-size texture at half scale. */
    static void backdrop(Gfx g, int x, int y) {
        g.pushTranslate(x, y);
        g.scale(.5f, .5f);
        // The texture is 396x300, twice the 198x150 diorama, so at half scale it covers exactly W
        // by H.
        g.blit(GLOW, 0, 0, 0f, 0f, 396, 300, 396, 300, -1);
        g.pop();
    }

    // ---- projection: world (x, y, z) -> screen

    static float sx(float cx, double x, double z) {
        // 32, 16 and 40 are HX, HZ and TALL written out; keep them in step with those constants.
        return (float) (cx + (x - z) * 32.0);
    }

    static float sy(float floor, double x, double y, double z) {
        return (float) (floor + (x + z) * 16.0 - y * 40.0);
    }

    /**
     * Draw one box of the given width between heights y0 and y1: top, left and
     * right faces, each tinted and overlaid with its shade gradient.
     * {@code cracks} is the destroy stage (clamped to 9) or negative for none.
     */
    static void box(Gfx g, float cx, float floor, Look t, double width, double y0, double y1, int cracks) {
        // Boxes with near-zero width or height are skipped so no face collapses to a degenerate
        // matrix.
        if (width <= .001 || y1 - y0 <= .001) return;
        double hh = width / 2, ht = (y1 - y0);
        // Corners of the top face at height y1: b (-,-), e (+,-), w (-,+), m (+,+). For box 1, ex
        // - bx = 32 and ey - by = 16.
        float bx = sx(cx, -hh, -hh), by = sy(floor, -hh, y1, -hh);
        float ex = sx(cx, hh, -hh), ey = sy(floor, hh, y1, -hh);
        float wx = sx(cx, -hh, hh), wy = sy(floor, -hh, y1, hh);
        float mx = sx(cx, hh, hh), my = sy(floor, hh, y1, hh);
        // Screen height of the side faces: a box one unit tall hangs 40 points down from its top
        // edge.
        float dy = (float) (ht * TALL);
        Identifier crack = cracks < 0 ? null : VeinScene.tex("destroy_stage_" + Math.min(9, cracks));
        face(g, t.top(), crack, SHADE_TOP, 64, 64, LIT_TOP, bx, by, ex - bx, ey - by, wx - bx, wy - by);
        // The side faces hang from the front edges w-m and m-e, straight down by dy.
        face(g, t.left(), crack, SHADE_LEFT, 64, 80, LIT_LEFT, wx, wy, mx - wx, my - wy, 0, dy);
        face(g, t.right(), crack, SHADE_RIGHT, 64, 80, LIT_RIGHT, mx, my, ex - mx, ey - my, 0, dy);
    }

    // per-face tints: the top is brightest, the right face darkest
    private static final Identifier SHADE_TOP = art("shade_top"), SHADE_LEFT = art("shade_left"), SHADE_RIGHT = art("shade_right");
    private static final int LIT_TOP = 0xFFFFF5E3, LIT_LEFT = 0xFFD2C2BC, LIT_RIGHT = 0xFF918AA3;
    private static final int LIT_CHIP = 0xFFBBB0A8; // tint of the mining chips

    private static void face(Gfx g, Identifier under, Identifier cracks, Identifier shade, int sw, int sh, int light,
                             float ox, float oy, float ux, float uy, float vx, float vy) {
        g.push();
        // The tile's 16x16 square is mapped onto the face parallelogram: texel (16, 0) lands on o
        // + u and texel (0, 16) lands on o + v.
        g.mul(new Matrix3x2f(ux / 16, uy / 16, vx / 16, vy / 16, ox, oy));
        g.blit(under, 0, 0, 0f, 0f, 16, 16, 16, 16, light); // tinted tile under the cracks
        // The crack overlay is drawn over the tinted tile with colour 0x70000000, which has alpha
        // 0x70 and black RGB.
        if (cracks != null) g.blit(cracks, 0, 0, 0f, 0f, 16, 16, 16, 16, 0x70000000);
        g.pop();
        g.push();
        // Each shade texture is sw by sh (64x64 for the top, 64x80 for the sides), scaled so that
        // its full size covers the same face.
        g.mul(new Matrix3x2f(ux / sw, uy / sw, vx / sh, vy / sh, ox, oy));
        g.blit(shade, 0, 0, 0f, 0f, sw, sh, sw, sh, -1); // shade gradient over the face
        g.pop();
    }

    // ---- minimal shadow art ----------------------------------------------

    private static final Identifier SHADOW = art("shadow_block"), ITEM_SHADOW = art("shadow_item");

    /** Diamond ground shadow under a block, fading as it shrinks below full size. */
    static void shadow(Gfx g, float cx, float floor, float s, float a) {
        if (s <= .01f) return;
        g.pushTranslate(cx, floor);
        g.scale(s / 2, s / 2);
        float alpha = g.alpha;
        // The shadow fades only once s drops below 1. The caller's alpha is restored afterwards.
        g.alpha *= Math.min(1f, s) * a;
        // The 192x112 art is centred on the anchor; at s = 1 it draws 96x56 points.
        g.blit(SHADOW, -96, -56, 0f, 0f, 192, 112, 192, 112, -1);
        g.alpha = alpha;
        g.pop();
    }

    /** Item ground shadow, fading with the item's height. */
    static void groundShadow(Gfx g, float x, float y, float half, double height) {
        float alpha = g.alpha;
        // Full strength at height 0, falling linearly to nothing at height 1/0.7, about 1.43.
        g.alpha *= (float) Math.max(0, Math.min(1, 1 - height * .7));
        g.pushTranslate(x, y);
        g.scale(half / 2, half / 2);
        g.blit(ITEM_SHADOW, -32, -16, 0f, 0f, 64, 32, 64, 32, -1);
        g.pop();
        g.alpha = alpha;
    }

    // ---- particles: gravity .04 under .98 drag, floor at y = 0

    /** One chip on screen: run the physics ticks up to {@code age}, then interpolate within the last one. */
    static void chip(Gfx g, Random r, float cx, float floor, Identifier tex, float age,
                     double x, double y, double z, double[] vel, double s, float size) {
        // All four random draws happen before the early return, so every chip consumes the same
        // amount of r. Life is int(4 / [0.1, 1)), which is 4 to 40 ticks, capped at size.
        float life = Math.min((int) (4 / (r.nextFloat() * .9f + .1f)), size);
        double scale = .1 * (r.nextFloat() * .5 + .5) * s;
        float u0 = r.nextFloat() * 12, v0 = r.nextFloat() * 12;
        if (age < 0 || age >= life) return;
        double vx = vel[0], vy = vel[1], vz = vel[2], px = x, py = y, pz = z;
        // Runs floor(age) + 1 ticks. px/py/pz keep the position from before the last tick.
        for (int i = 0; i <= (int) age; ++i) {
            px = x;
            py = y;
            pz = z;
            vy -= .04;
            x += vx; y += vy; z += vz;
            vx *= .98; vy *= .98; vz *= .98;
            if (y <= 0) { y = 0; vy = 0; vx *= .7; vz *= .7; } // resting on the floor
        }
        // At age 2.25 the chip sits 25% of the way between its positions after ticks 2 and 3.
        double f = age - (int) age;
        double rx = px + (x - px) * f, ry = py + (y - py) * f, rz = pz + (z - pz) * f;
        // The chip fades out over its last 4 ticks.
        float alpha = Math.max(0, Math.min(1, (life - age) / 4));
        // Scale is in world units. For example, scale .1 gives .1 * 2 * 45.25 = 9.05 points before
        // the fade.
        float side = (float) (scale * 2 * UNIT) * alpha;
        if (side < 1) return;
        g.pushTranslate(sx(cx, rx, rz) - side / 2, sy(floor, rx, ry, rz) - side / 2);
        g.scale(side / 8, side / 8);
        // Draws a random 4x4 texel patch from the 16x16 texture. Since u0 and v0 are at most 12,
        // the patch stays inside it.
        g.blit(tex, 0, 0, u0, v0, 8, 8, 4, 4, 16, 16, LIT_CHIP);
        g.pop();
    }

    // ---- text ---------------------------------------------------------------

    static void note(Gfx g, int x, int y, int w, int h, String s) {
        int maxW = w - 8;
        String text = s;
        int end = s.indexOf(" is off"); // shorten the part before the status clause first
        if (end < 0) end = s.indexOf(" are off");
        // If neither clause is found, end and cut are -1 and only the tail trim below applies.
        int cut = end;
        while (g.vanillaWidth(text) > maxW && cut > 2) {
            --cut;
            // The status clause from end onward is always kept whole.
            text = s.substring(0, cut) + "…" + s.substring(end);
        }
        while (g.vanillaWidth(text) > maxW && text.length() > 4) text = text.substring(0, text.length() - 2) + "…";
        g.vanilla(text, x + (w - g.vanillaWidth(text)) / 2, y + h - 12, 0xFFF0A566, true);
    }

    /** Animation phases: start frame and frame count of each. */
    static final int SWING = 0, SWING_FRAMES = 18;
    /**
     * The phases run back to back: FOLLOW starts at 18, RAISE at 49, MINE at 65, and the cycle
     * ends at 77.
     */
    static final int FOLLOW = SWING + SWING_FRAMES, FOLLOW_FRAMES = 31;
    static final int RAISE = FOLLOW + FOLLOW_FRAMES, RAISE_FRAMES = 16;
    static final int MINE = RAISE + RAISE_FRAMES, MINE_FRAMES = 12;
}
