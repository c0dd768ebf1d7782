// Stand-in for Minecraft's ServerScoreboard: the server's scoreboard, saved with the world as
// one compound per objective holding each holder's score.
package net.minecraft.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    /**
     * Saves only objective names and scores; the game also saves criteria, display names, teams
     * and display slots.
     */
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        for (Objective o : getObjectives()) {
            CompoundTag scores = new CompoundTag();
            for (PlayerScoreEntry e : listPlayerScores(o)) scores.putInt(e.owner(), e.value());
            out.put(o.getName(), scores);
        }
        return out;
    }

    public void load(CompoundTag saved) {
        for (String name : saved.keySet()) {
            Objective o = addObjective(name);
            if (saved.get(name) instanceof CompoundTag scores)
                for (String holder : scores.keySet()) setScore(ScoreHolder.forNameOnly(holder), o, scores.getIntOr(holder, 0));
        }
    }
}
