// Stand-in for NeoForge's TagsUpdatedEvent: the tags were (re)loaded.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/**
 * Carries nothing here; NeoForge's gives the registry access and the update cause.
 */
public final class TagsUpdatedEvent extends Event {
}
