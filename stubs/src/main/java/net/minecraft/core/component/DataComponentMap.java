// Stand-in for Minecraft's DataComponentMap: a stack's components, each with its value.
package net.minecraft.core.component;

import java.util.Iterator;
import java.util.List;

public record DataComponentMap(List<TypedDataComponent<?>> components) implements Iterable<TypedDataComponent<?>> {
    @Override
    public Iterator<TypedDataComponent<?>> iterator() {
        return components.iterator();
    }
}
