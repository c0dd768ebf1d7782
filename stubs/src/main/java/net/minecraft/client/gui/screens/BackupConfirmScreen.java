// Stand-in for Minecraft's BackupConfirmScreen: asks whether to back a world up before opening it;
// the answer goes to its listener. Nothing here opens it (no world needs upgrading).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    private final Listener onProceed;

    /**
     * No buttons are built, so the listener is never called; Minecraft offers the choices as
     * buttons.
     */
    public BackupConfirmScreen(Component title, Listener onProceed) {
        super(title);
        this.onProceed = onProceed;
    }

    public interface Listener {
        void proceed(boolean backup, boolean eraseCache);
    }
}
