// Stand-in for Minecraft's Scoreboard: objectives and the scores in each.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, Integer>> scores = new LinkedHashMap<>();

    public @Nullable Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Collection<Objective> getObjectives() {
        return objectives.values();
    }

    public Collection<String> getObjectiveNames() {
        return objectives.keySet();
    }

    public Objective addObjective(String name) {
        // A name already taken returns its existing objective here; Minecraft's addObjective
        // throws for such a name.
        return objectives.computeIfAbsent(name, Objective::new);
    }

    public void removeObjective(Objective o) {
        objectives.remove(o.getName());
        scores.remove(o);
    }

    public void setScore(ScoreHolder holder, Objective o, int value) {
        scores.computeIfAbsent(o, k -> new LinkedHashMap<>()).put(holder.getScoreboardName(), value);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective o) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        scores.getOrDefault(o, Map.of()).forEach((k, v) -> out.add(new PlayerScoreEntry(k, v)));
        return out;
    }

    public @Nullable ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective o) {
        Integer v = scores.getOrDefault(o, Map.of()).get(holder.getScoreboardName());
        return v == null ? null : () -> v;
    }
}
