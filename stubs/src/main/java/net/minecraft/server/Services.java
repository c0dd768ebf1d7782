// Stand-in for Minecraft's Services: the server's profile cache.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

/**
 * Holds only the name cache; the game's record has more components.
 */
public record Services(UserNameToIdResolver nameToIdCache) {
}
