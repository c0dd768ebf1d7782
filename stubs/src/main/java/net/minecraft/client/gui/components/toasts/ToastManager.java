// Stand-in for Minecraft's ToastManager: the notices shown in the window's corner; each one is
// printed on the client's console as it appears.
package net.minecraft.client.gui.components.toasts;

import java.util.function.Consumer;

public class ToastManager {
    private final Consumer<String> console;

    public ToastManager(Consumer<String> console) {
        this.console = console;
    }

    void add(String text) {
        console.accept("[toast] " + text);
    }
}
