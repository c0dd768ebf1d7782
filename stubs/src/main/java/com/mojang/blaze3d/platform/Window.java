// Stand-in for blaze3d's Window: an 854x480 window (no display) and its GUI scale: the one set, or
// (0) the largest of 1 to 4 that keeps the GUI at least 320x240.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private int guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /** 0: the largest that fits. */
    public void setGuiScale(int scale) {
        guiScale = scale;
    }

    public int getGuiScale() {
        if (guiScale > 0) return guiScale;
        int scale = 1;
        while (scale < 4 && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) width / getGuiScale());
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil((double) height / getGuiScale());
    }

    /**
     * A fixed 1 here; the real Window returns its GLFW window handle.
     */
    public long handle() {
        return 1L;
    }
}
