// Stand-in for Minecraft's LevelSettings: what a new world is made with.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
