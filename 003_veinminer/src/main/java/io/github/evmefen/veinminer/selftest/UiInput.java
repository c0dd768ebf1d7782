package io.github.evmefen.veinminer.selftest;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/**
 * Drives a real screen through software input - the path the game itself takes.
 * Coords here are GuiGraphics space (what the images are drawn in); the handler takes screen
 * space, which is gui * screenWidth / guiScaledWidth.
 */
final class UiInput {
    private UiInput() {
    }

    /** A click at a GuiGraphics-space point: the cursor first, so hover exists. */
    static void click(Minecraft mc, int guiX, int guiY) {
        Window w = mc.getWindow();
        // Scales GUI space to screen space. For example, guiX 100 on a 427-wide GUI of an 854-wide
        // screen lands at 200.
        double px = (double) guiX * w.getScreenWidth() / w.getGuiScaledWidth();
        double py = (double) guiY * w.getScreenHeight() / w.getGuiScaledHeight();
        // The move comes before the button events, so the screen sees the cursor over the widget
        // when the press arrives.
        mc.mouseHandler.onMove(w.handle(), px, py, 0, 0);
        mc.mouseHandler.onButton(w.handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        mc.mouseHandler.onButton(w.handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
    }

    /** The keyboard press of a button, with Enter. */
    static void press(AbstractButton button) {
        button.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    /** Escape, through Screen itself. */
    static void escape(Screen screen) {
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
    }

    /** Resizes the GUI as a window resize does. */
    static void resize(Minecraft mc) {
        mc.resizeGui();
    }
}
