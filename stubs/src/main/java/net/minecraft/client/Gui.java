// Stand-in for Minecraft's Gui: the in-game overlay, through which the open screen and the toasts are
// reached, and its HUD's settings (the vignette).
package net.minecraft.client;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toasts;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        // Toasts are handed the console printer here rather than drawn, since nothing reaches a
        // display.
        this.toasts = new ToastManager(minecraft::console);
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }

    public ToastManager toastManager() {
        return toasts;
    }

    /** The in-game HUD; nothing is drawn, so it holds only what it would draw with. */
    public static final class Hud {
        /** How dark the screen's edges are drawn, 0 to 1. */
        public float vignetteBrightness = 1f;
    }
}
