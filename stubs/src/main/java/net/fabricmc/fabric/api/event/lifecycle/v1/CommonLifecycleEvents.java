// Stand-in for Fabric API's CommonLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.RegistryAccess;

public final class CommonLifecycleEvents {
    public static final Event<TagsLoaded> TAGS_LOADED = new Event<>(list -> (r, c) -> list.forEach(l -> l.onTagsLoaded(r, c)));

    private CommonLifecycleEvents() {
    }

    @FunctionalInterface
    public interface TagsLoaded {
        void onTagsLoaded(RegistryAccess registries, boolean client);
    }
}
