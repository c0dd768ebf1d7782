// Stand-in for Minecraft's EntityType: the kind of an entity, by name.
package net.minecraft.world.entity;

public final class EntityType<T> {
    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
