// Stand-in for Minecraft's ScoreHolder: who a score belongs to, by name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
