// Stand-in for Minecraft's SystemToast: a titled system notice.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private SystemToast() {
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.add(title.getString() + ": " + message.getString());
    }

    /** The kind of notice, with how long it stays (ms). */
    public static final class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
