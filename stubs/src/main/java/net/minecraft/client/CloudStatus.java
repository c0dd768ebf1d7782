// Stand-in for Minecraft's CloudStatus: how clouds are drawn.
package net.minecraft.client;

/**
 * Lacks FAST, which the game's enum has between OFF and FANCY.
 */
public enum CloudStatus {
    OFF,
    FANCY
}
