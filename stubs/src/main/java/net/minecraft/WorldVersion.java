// Stand-in for Minecraft's WorldVersion: a game version's name.
package net.minecraft;

/**
 * Only a name, unlike the game's interface, which also carries protocol and data versions.
 */
public record WorldVersion(String name) {
}
