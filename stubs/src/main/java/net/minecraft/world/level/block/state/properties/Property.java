// Stand-in for Minecraft's block state Property: a named value a block state carries.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Compared by identity in this stub, unlike Minecraft, where properties with the same name and
 * value type are equal.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
