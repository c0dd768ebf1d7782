// Stand-in for Forge's TagsUpdatedEvent: the tags were (re)loaded.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TagsUpdatedEvent {
    public static final EventBus<TagsUpdatedEvent> BUS = new EventBus<>();
}
