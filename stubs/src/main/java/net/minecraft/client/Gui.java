// Stand-in for Minecraft's Gui: the in-game overlay, through which the open screen and the toasts are reached.
package net.minecraft.client;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toasts;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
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
}
