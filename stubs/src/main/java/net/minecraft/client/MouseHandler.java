// Stand-in for Minecraft's MouseHandler: the cursor in window pixels, handed to the open screen in
// GUI coordinates as moves, button presses and releases, and wheel turns. The cursor is never grabbed
// (no display), so releasing it changes nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(long window, double x, double y, double dx, double dy) {
        xpos = x;
        ypos = y;
        Screen s = minecraft.screen;
        if (s != null) s.mouseMoved(guiX(), guiY());
    }

    public void onButton(long window, MouseButtonInfo info, int action) {
        Screen s = minecraft.screen;
        // With no screen the press is dropped, whereas in the game it would attack or use in the
        // world.
        if (s == null) return;
        MouseButtonEvent e = new MouseButtonEvent(guiX(), guiY(), info);
        // Always reports a single click, whereas the game times presses and passes true for a
        // double click.
        if (action == GLFW.GLFW_PRESS) s.mouseClicked(e, false);
        else if (action == GLFW.GLFW_RELEASE) s.mouseReleased(e);
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        Screen s = minecraft.screen;
        if (s != null) s.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
    }

    public void releaseMouse() {
    }

    /** The cursor in GUI coordinates. */
    public double guiX() {
        Window w = minecraft.getWindow();
        return xpos * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    public double guiY() {
        Window w = minecraft.getWindow();
        return ypos * w.getGuiScaledHeight() / w.getScreenHeight();
    }
}
