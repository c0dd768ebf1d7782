// Stand-in for Minecraft's ChatFormatting: text colours.
package net.minecraft;

/**
 * Only eight colours, unlike the game's enum, which also has the other colours and formatting
 * codes such as BOLD and RESET.
 */
public enum ChatFormatting { BLACK, GRAY, GOLD, GREEN, RED, YELLOW, WHITE, AQUA }
