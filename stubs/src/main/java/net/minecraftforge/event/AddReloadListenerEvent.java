// Stand-in for Forge's AddReloadListenerEvent: mods add data-pack reload listeners, which the
// server runs on every data load.
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddReloadListenerEvent {
    public static final EventBus<AddReloadListenerEvent> BUS = new EventBus<>();

    private final List<PreparableReloadListener> listeners;

    public AddReloadListenerEvent(List<PreparableReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }
}
