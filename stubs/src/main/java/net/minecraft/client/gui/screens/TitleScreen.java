// Stand-in for Minecraft's TitleScreen: the screen the client starts on and returns to with no world open.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
