// Stand-in for Fabric API's Event: listeners grouped in phases; phases run in the order their
// orderings give (default phase where nothing says otherwise), listeners of one phase in
// registration order. invoker() calls them all through the combining function given at creation.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Function<List<T>, T> combiner;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final Map<Identifier, Set<Identifier>> after = new LinkedHashMap<>();
    private volatile List<T> ordered = List.of();

    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
    }

    /**
     * Fabric API builds the invoker once per change through EventFactory's array-backed factory;
     * this stub applies the list combiner anew on every call.
     */
    public T invoker() {
        List<T> snapshot = ordered;
        return combiner.apply(snapshot);
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** The first phase runs before the second. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (first.equals(second)) throw new IllegalArgumentException("Tried to order a phase before itself");
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        after.computeIfAbsent(second, p -> new LinkedHashSet<>()).add(first);
        rebuild();
    }

    /** Phases sorted so each comes after those ordered before it, else in the order first seen. */
    private void rebuild() {
        List<Identifier> done = new ArrayList<>();
        Set<Identifier> visiting = new LinkedHashSet<>();
        for (Identifier p : phases.keySet()) visit(p, done, visiting);
        List<T> out = new ArrayList<>();
        for (Identifier p : done) out.addAll(phases.get(p));
        ordered = List.copyOf(out);
    }

    private void visit(Identifier p, List<Identifier> done, Set<Identifier> visiting) {
        if (done.contains(p) || !visiting.add(p)) return;
        for (Identifier before : after.getOrDefault(p, Set.of())) visit(before, done, visiting);
        visiting.remove(p);
        done.add(p);
    }
}
