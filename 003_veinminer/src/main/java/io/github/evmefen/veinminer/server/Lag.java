package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.core.LagGuard;

import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;

/**
 * The overload shed: while ticks run long, veins are halved. The state machine is {@link LagGuard};
 * this class owns the real-tick clock, measuring only between ticks that run normally.
 *
 * {@link #maxBlocks} gives the vein size limit for the current state.
 */
public final class Lag {
    /** A tick over this much counts as lag, in milliseconds. */
    public static final double OVER_MS = 100.0;

    private static final LagGuard GUARD = new LagGuard(OVER_MS, 10, 10);

    /** Real nanoseconds; swappable to drive {@link #tick} without a real clock. */
    public static volatile LongSupplier clock = System::nanoTime;
    /** Time of the last end tick, or 0 when there is none to measure from. */
    private static long last;
    private static boolean warned;

    private Lag() {
    }

    /** The largest vein allowed now: halved while shedding load. */
    public static int maxBlocks(int configured) {
        return GUARD.apply(configured);
    }

    public static boolean active() {
        return GUARD.active();
    }

    static void tick(MinecraftServer server) {
        if (!server.tickRateManager().runsNormally()) {
            // frozen or stepping: forget the last end instead of measuring across the halt
            last = 0;
            return;
        }
        long now = clock.getAsLong();
        // Nanoseconds to milliseconds: a gap of 150_000_000 ns samples as 150.0 ms.
        if (last != 0) sample((now - last) / 1_000_000.0);
        last = now;
    }

    public static void sample(double tickMs) {
        // The state is captured before the sample so the log fires only on a change, not on every
        // long tick.
        boolean was = GUARD.active();
        boolean now = GUARD.sample(tickMs);
        if (now != was)
            Veinminer.LOG.warn(now
                    ? "Veinminer: the server is behind (ticks over {} ms), veins are halved until it catches up"
                    : "Veinminer: the server caught up, veins are back to full size", OVER_MS);
    }

    public static void reset() {
        GUARD.reset();
        // Cleared so the first tick of the next server is not measured against this server's last
        // tick.
        last = 0;
        clock = System::nanoTime; // a swapped clock must not carry over to the next server
    }
}
