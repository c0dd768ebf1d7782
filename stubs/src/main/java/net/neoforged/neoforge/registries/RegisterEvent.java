// Stand-in for NeoForge's RegisterEvent: posted on each mod's bus once per registry; a mod's
// listener adds its entries to the registry the event is for.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public final class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /** Runs the consumer only when this event is for that registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(registry.key())) consumer.accept(((Registry<T>) registry)::add);
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        /**
         * Only the Identifier form exists here, while NeoForge's RegisterHelper can also register
         * by ResourceKey.
         */
        void register(Identifier id, T value);
    }
}
