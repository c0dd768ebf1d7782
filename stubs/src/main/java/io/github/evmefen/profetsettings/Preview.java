// Stand-in for the Profet Settings library's Preview: an animated picture a settings page shows for
// a hovered row or preset card, drawn through Gfx into a box on a looping clock.
package io.github.evmefen.profetsettings;

public abstract class Preview {
    /** -1: every preview runs on the page's clock; 0 or more pins every preview clock at that many ms. */
    public static float debugTime = -1;

    public Preview() {
    }

    public abstract void render(Gfx g, Ctx c, int x, int y, int w, int h);

    /** Milliseconds into a loop of periodMs: since this page first asked for key, or the pinned time. */
    protected float clock(Ctx c, int key, float periodMs) {
        if (periodMs <= 0) return 0;
        float t = debugTime >= 0 ? debugTime : c.ms - c.starts.computeIfAbsent(key, k -> c.ms);
        return t % periodMs;
    }
}
