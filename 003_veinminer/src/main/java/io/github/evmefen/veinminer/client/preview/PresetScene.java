package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.veinminer.server.Config;

import java.util.Objects;

/**
 * Preview for a preset card: renders one scene, or two scenes played back to
 * back on a shared clock, with the preset's values standing in for the config.
 * During the last {@code pre} ms of a stage the tail of the next stage's loop
 * is drawn blocks-only alongside it.
 */
final class PresetScene extends Preview {
    private final Config.Values values;
    private final VeinScene first, second;

    PresetScene(Config.Values values, VeinScene first, VeinScene second) {
        this.values = values;
        this.first = first;
        this.second = second;
    }

    @Override
    public void render(Gfx g, Ctx c, int x, int y, int w, int h) {
        // Scenes read their values through Previews.config(). The finally block clears the
        // override and restores debugTime even if a render throws.
        Previews.override = values;
        float was = debugTime;
        try {
            if (second == null) {
                first.render(g, c, x, y, w, h);
                return;
            }
            first.chained = second.chained = true;
            float a = first.loopMs(), b = second.loopMs(), total = a + b;
            // The hash keys a clock separate from the single scenes, with the period of both loops
            // together. pre is the handover length in ms.
            float t = clock(c, Objects.hash(values, "two"), total), pre = 500;
            if (t < a) {
                boolean next = t >= a - pre;
                play(first, g, c, x, y, w, h, t, next);
                // The incoming time runs from b - pre up to b, so the next stage's tail ends
                // exactly where its loop wraps to 0. With a = 3000, b = 2000 and t = 2500, it
                // draws at 1500.
                if (next) incoming(second, g, c, x, y, w, h, b - pre + (t - (a - pre)));
            } else {
                boolean next = t >= total - pre;
                play(second, g, c, x, y, w, h, t - a, next);
                if (next) incoming(first, g, c, x, y, w, h, a - pre + (t - (total - pre)));
            }
        } finally {
            debugTime = was;
            Previews.override = null;
        }
    }

    /** Plays one stage; once it hands over to the next, its tool is hidden. */
    private static void play(VeinScene s, Gfx g, Ctx c, int x, int y, int w, int h, float t, boolean handOver) {
        debugTime = t;
        s.blocksOnly = false;
        s.hideTool = handOver;
        s.render(g, c, x, y, w, h);
    }

    private static void incoming(VeinScene s, Gfx g, Ctx c, int x, int y, int w, int h, float t) {
        debugTime = t;
        s.blocksOnly = true;
        s.hideTool = false;
        s.render(g, c, x, y, w, h);
        // Reset so the stage's own later play call does not render blocks-only.
        s.blocksOnly = false;
    }
}
