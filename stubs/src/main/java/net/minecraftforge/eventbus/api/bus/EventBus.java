// Stand-in for Forge's EventBus: the listeners of one event type, told in the order they were added.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new ArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void post(T event) {
        for (Consumer<T> l : listeners) l.accept(event);
    }
}
