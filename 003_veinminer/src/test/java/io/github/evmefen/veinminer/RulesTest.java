/*
 * Checks three rules without starting a game: LagGuard's trip and recovery on tick times, the ring
 * timing Delays plans for an animated chain, and how Groups names groups and normalizes ids.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.veinminer.core.Delays;
import io.github.evmefen.veinminer.core.LagGuard;
import io.github.evmefen.veinminer.server.Groups;

import org.junit.jupiter.api.Test;

/** The rules the vein, the chain and the groups rest on. */
class RulesTest {
    @Test
    void lagGuardTripsOnASlowRunHalvesAndRecoversOnAFastRun() {
        // The samples below require this: three slow ticks in a row (150 against 100) trip the
        // guard, a fast one (50) starts the count again, and two fast ones in a row release it.
        LagGuard g = new LagGuard(100, 3, 2);
        g.sample(150);
        g.sample(150);
        g.sample(50);
        g.sample(150);
        g.sample(150);
        assertFalse(g.active(), "a fast tick breaks the slow run");
        assertTrue(g.sample(150));
        // While tripped, apply halves the amount: 64 gives 32, while 1 stays 1.
        assertEquals(32, g.apply(64));
        assertEquals(1, g.apply(1));
        g.sample(50);
        assertTrue(g.active());
        assertFalse(g.sample(50));
        assertEquals(64, g.apply(64));
    }

    @Test
    void chainRingsGrowWithDistanceAndFarVeinsTakeAWiderTier() {
        // Distances 1, 1, 2, 3 make three rings: equal distances share a delay and each farther
        // ring waits longer. A spread of 1 to 40 takes a higher tier.
        Delays.Plan near = Delays.plan(new double[] {1, 1, 2, 3}, 1);
        assertEquals(0, near.tier());
        assertEquals(near.delays()[0], near.delays()[1]);
        assertTrue(near.delays()[1] < near.delays()[2] && near.delays()[2] < near.delays()[3]);
        assertEquals(3, near.rings());
        assertEquals(near.maxDelay() + Delays.TAIL, near.end());
        assertTrue(Delays.plan(new double[] {1, 40}, 1).tier() > 0);
        // An empty vein has no delays but still ends at 1 + TAIL.
        assertArrayEquals(new int[0], Delays.plan(new double[0], 1).delays());
        assertEquals(1 + Delays.TAIL, Delays.plan(new double[0], 1).end());
    }

    @Test
    void groupNamesComeFromOreIdsAndEntriesAreNormalized() {
        // The group is the mod's namespace plus the ore id without a deepslate_ or nether_ prefix
        // or the _ore suffix. An id that is only _ore is kept whole.
        assertEquals("mymod:tin", Groups.derive("mymod", "deepslate_tin_ore"));
        assertEquals("mymod:ruby", Groups.derive("mymod", "nether_ruby_ore"));
        assertEquals("mymod:_ore", Groups.derive("mymod", "_ore"));
        assertEquals("#c:ores/tin", Groups.normalize(" #c:ores/tin "));
        assertEquals("minecraft:stone", Groups.normalize("stone"));
        assertNull(Groups.normalize("Not An Id"));
        assertEquals("Ores Tin", Groups.readable("#c:ores/tin"));
    }
}
