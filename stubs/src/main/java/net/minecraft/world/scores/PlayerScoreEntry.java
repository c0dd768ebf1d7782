// Stand-in for Minecraft's PlayerScoreEntry: one holder's score in an objective.
package net.minecraft.world.scores;

public record PlayerScoreEntry(String owner, int value) {
}
