// Stand-in for Forge's CancellableEventBus: listeners answer true to cancel the event; the first
// that does ends the post, and post says whether the event was cancelled.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class CancellableEventBus<T> {
    private final List<Predicate<T>> listeners = new ArrayList<>();

    public void addListener(Predicate<T> listener) {
        listeners.add(listener);
    }

    public boolean post(T event) {
        for (Predicate<T> l : listeners) if (l.test(event)) return true;
        return false;
    }
}
