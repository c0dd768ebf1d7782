// Stand-in for Minecraft's PauseScreen: the game menu over an open world (Escape closes it).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * showPauseMenu is ignored and no menu buttons are built.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }
}
