// Stand-in for Minecraft's RandomSequences: the world's named random sequences (a loot table's draws
// come from the sequence of its id), each started from a seed when first used or when reset.
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.Identifier;

public class RandomSequences {
    private final long worldSeed;
    private final Map<Identifier, Random> sequences = new HashMap<>();

    public RandomSequences(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public synchronized Random get(Identifier id) {
        // Seeding java.util.Random this way draws other numbers than the game's sequences.
        return sequences.computeIfAbsent(id, k -> new Random(worldSeed ^ k.toString().hashCode()));
    }

    public synchronized void reset(Identifier id, long seed) {
        sequences.put(id, new Random(seed));
    }
}
