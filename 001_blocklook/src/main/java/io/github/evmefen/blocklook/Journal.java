/*
 * Journal keeps, for one client level at a time, the first earlier state of each place that is
 * held or beside a held place. It keys both sets by the packed long of the position. changed is
 * fed every client block change, hold and release update the held set, and before answers
 * Copy.stateAt. Dropping entries after a release waits until the next change or hold, so reads in
 * between still find them. A switch to another level object clears everything.
 */
package io.github.evmefen.blocklook;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

// what the client level held before it changed, at held places and beside them: a copy standing
// in for a held block reads its neighbours from here, so it looks as the terrain block did.
public final class Journal {
    private static final Set<Long> HELD = new HashSet<>();
    private static final Map<Long, BlockState> BEFORE = new HashMap<>();
    private static @Nullable ClientLevel seen;
    /** A hold ended: entries nothing holds any more are dropped at the next change or hold. */
    private static boolean stale;

    private Journal() {}

    /** Called at every client block change, before it happens. */
    public static void changed(ClientLevel level, BlockPos pos, BlockState before, BlockState after) {
        // Identity compare: the same state object means nothing changed, so nothing is journalled
        // and nothing is pruned.
        if (before == after) return;
        switchTo(level);
        prune();
        // putIfAbsent keeps the oldest state: after stone to dirt to air, the entry stays stone.
        if (near(pos)) BEFORE.putIfAbsent(pos.asLong(), before);
    }

    static void hold(BlockPos home) {
        prune();
        // Pruning first means a place released earlier loses its entries here, before the new
        // place joins the held set.
        HELD.add(home.asLong());
    }

    static void release(BlockPos home) {
        // The entries stay until the next change or hold: the draw that follows a release still
        // reads them.
        stale |= HELD.remove(home.asLong());
    }

    static @Nullable BlockState before(ClientLevel level, BlockPos pos) {
        // Another level object, such as one after a dimension change not yet seen by changed, gets
        // null, so Copy falls back to the live level.
        return level == seen ? BEFORE.get(pos.asLong()) : null;
    }

    private static void switchTo(ClientLevel level) {
        if (level == seen) return;
        seen = level;
        // Held places from the old level are dropped too, so a later release of one is a no-op.
        HELD.clear();
        BEFORE.clear();
    }

    private static void prune() {
        if (!stale) return;
        stale = false;
        // An entry survives only if it, or one of its six neighbours, is still held.
        BEFORE.keySet().removeIf(k -> !near(BlockPos.of(k)));
    }

    private static boolean near(BlockPos pos) {
        // Near means the place itself or one of the six faces: diagonal places are never
        // journalled.
        if (HELD.contains(pos.asLong())) return true;
        for (Direction d : Direction.values()) if (HELD.contains(pos.relative(d).asLong())) return true;
        return false;
    }
}
