// Stand-in for Minecraft's Holder: a reference to a registry entry.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    final class Reference<T> implements Holder<T> {
        private final T value;

        public Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        public boolean areComponentsBound() {
            // Always true here, unlike the game's binding check.
            return true;
        }
    }
}
