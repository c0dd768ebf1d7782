/*
 * Times work on the server thread. warm() mines four 80-cell coal veins, then times the break hook
 * on stone and Vein.scan on a 1584-cell body, checking each against a limit. A measured vein is
 * split into calls: startRun times the vanilla break and Hooks.drain separately and notes
 * Chain.seq. done() is polled until the chain ends, and endRun then reads the per-tick times from
 * Chain.NANOS and the server's tick times into one row of RESULTS. report takes the median of each
 * column over all rows and checks the budgets, so at least one endRun must come first.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Tune;
import io.github.evmefen.veinminer.server.Vein;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Performance on the server thread: the cost of the break hook, of vein scans, and of measured
 * veins whose chain ticks are logged and checked against budgets.
 */
final class Perf {
    private static final int RUNS = 3;

    private Perf() {}

    // --- the arena: a stone floor with the player on it
    private static void arena() {
        Rig.clear();
        // From the counts elsewhere, the last three numbers are sizes, so this is a 12 by 12 floor
        // one block thick, and the player is placed on top of it.
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
        Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);
        // Default config and a reset tune make every run start from the same settings, whatever
        // earlier tests changed.
        Config.use(Config.Values.DEFAULTS);
        Tune.reset();
        Rig.hold(Rig.pick(0, 0));
    }

    private static Vec3 home;

    /** Warm-up before anything is measured. */
    static void warm(MinecraftServer server) {
        Rig.begin(server);
        home = Rig.player.position();
        for (int i = 0; i < 4; i++) {
            arena();
            Rig.cube(2, 1, 2, 5, 4, 4, Blocks.COAL_ORE); // 80 cells
            Rig.strike(Rig.at(4, 2, 5), true);
            Rig.settle();
            Rig.grab();
        }
        hook();
        bigBody();
        Rig.clear();
    }

    /** Cost of the break hook for a block that is no ore. */
    private static void hook() {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockPos pos = Rig.at(1, 1, 1);
        // 200,000 untimed calls come first, then 2,000,000 timed ones; a 40 ms total would give 20
        // ns per call.
        for (int i = 0; i < 200000; i++) {
            Hooks.blockBroken(Rig.level, Rig.player, pos, stone, null);
        }
        long t0 = System.nanoTime();
        int n = 2_000_000;
        for (int i = 0; i < n; i++) {
            Hooks.blockBroken(Rig.level, Rig.player, pos, stone, null);
        }
        double ns = (System.nanoTime() - t0) / (double) n;
        Rig.check("perf: the break hook for a non-ore block costs under 20 us", ns < 20_000,
                String.format("%.0f ns", ns));
    }

    /** Scan time for a large solid ore body. */
    private static void bigBody() {
        arena();
        // 12 by 11 by 12 gives 1584 cells.
        Rig.cube(0, 1, 0, 12, 11, 12, Blocks.COAL_ORE); // 1584 cells
        BlockPos origin = Rig.at(6, 5, 6);
        for (int i = 0; i < 20; i++) {
            Vein.scan(Rig.level, Rig.player.position(), origin, "coal", 63, 4096, true);
        }
        long t0 = System.nanoTime();
        int n = 200;
        int found = 0;
        for (int i = 0; i < n; i++) {
            found = Vein.scan(Rig.level, Rig.player.position(), origin, "coal", 63, 4096, true).size();
        }
        double ms = (System.nanoTime() - t0) / 1e6 / n;
        // The check requires exactly 63 cells found, which matches the cap of 63 passed in.
        Rig.check("perf: scan of a 1500-cell ore body (cap 64) under 1 ms", ms < 1.0 && found == 63,
                String.format("%.3f ms, %d found", ms, found));
        t0 = System.nanoTime();
        // With a cap of 100,000, only the 4096 limit can stop this scan; it is timed once.
        found = Vein.scan(Rig.level, Rig.player.position(), origin, "coal", 100_000, 4096, true).size();
        ms = (System.nanoTime() - t0) / 1e6;
        Rig.check("perf: scan up to the visit cap (4096) under 20 ms", ms < 20, String.format("%.3f ms, %d found", ms, found));
    }

    // --- one measured vein
    private static int seqStart;
    private static double vanillaMs;
    private static double startMs;

    static void startRun(MinecraftServer server) {
        Rig.begin(server);
        arena();
        Rig.cube(2, 1, 2, 5, 4, 4, Blocks.COAL_ORE); // 80 cells
        // Taken so endRun knows which chain ticks belong to this run.
        seqStart = Chain.seq;
        // The player sneaks only for this break, so the break starts a vein.
        Rig.player.setShiftKeyDown(true);
        long t0 = System.nanoTime();
        Rig.player.gameMode.destroyBlock(Rig.at(4, 2, 5)); // vanilla breaks it - that is the mining tick
        long t1 = System.nanoTime();
        // Timed apart from the break, so startMs holds only the vein start.
        Hooks.drain();
        long t2 = System.nanoTime();
        Rig.player.setShiftKeyDown(false);
        vanillaMs = (t1 - t0) / 1e6;
        startMs = (t2 - t1) / 1e6;
        Rig.check("perf: chain started", Chain.count() == 1, "chains " + Chain.count());
        started = true;
    }

    /**
     * Volatile, so a thread polling done() sees the value written here.
     */
    private static volatile boolean started;
    static boolean done() {
        // False before startRun and true once no chain remains.
        return started && Chain.count() == 0;
    }

    private static final List<double[]> RESULTS = new ArrayList<>();

    static void endRun(MinecraftServer server) {
        started = false;
        int n = Chain.seq - seqStart;
        double sum = 0;
        double max = 0;
        double[] per = new double[n];
        for (int i = 0; i < n; i++) {
            // The mask reads NANOS as 256 slots, so sequence 300 maps to slot 44.
            double ms = Chain.NANOS[(seqStart + i) & 0xFF] / 1e6;
            per[i] = ms;
            sum += ms;
            max = Math.max(max, ms);
        }
        // In order, so a trend over the chain shows
        StringBuilder line = new StringBuilder();
        for (double v : per) {
            line.append(String.format("%.2f ", v));
        }
        SelfTest.record("perf: run " + RESULTS.size() + " ms per chain tick, in order", true, line.toString().trim());
        Arrays.sort(per);
        // For an even length this takes the upper middle value; p90 with 20 ticks takes index
        // min(19, 18) = 18.
        double median = per.length == 0 ? 0 : per[per.length / 2];
        double p90 = per.length == 0 ? 0 : per[Math.min(per.length - 1, (int) (per.length * 0.9))];
        // The server's own tick times for the same ticks
        long[] times = tickTimes(server);
        int tc = server.getTickCount();
        double serverSum = 0;
        double serverMax = 0;
        for (int i = 0; i < n; i++) {
            // Walks back from the latest tick, reading the array as 100 slots. With tc = 523 and i
            // = 0 this is (522 + 1000) % 100 = 22; the +1000 keeps the value positive.
            double ms = times[(tc - 1 - i + 1000) % 100] / 1e6;
            serverSum += ms;
            serverMax = Math.max(serverMax, ms);
        }
        // Column order: 0 vanilla break, 1 vein start, 2 median, 3 p90, 4 max, 5 chain sum, 6
        // server sum, 7 server max, 8 tick count. med() reads these by index.
        RESULTS.add(new double[]{vanillaMs, startMs, median, p90, max, sum, serverSum, serverMax, n});

        Rig.grab();
        Rig.clear();
        Rig.player.teleportTo(home.x, home.y, home.z); // out of the dug-up arena, for whatever runs next
    }

    private static double med(int col) {
        // Takes the upper-middle value of the column across runs; with three runs this is index 1.
        // An empty RESULTS has no index 0, so the call fails.
        return RESULTS.stream().mapToDouble(r -> r[col]).sorted().toArray()[RESULTS.size() / 2];
    }

    static void report(MinecraftServer server) {
        Rig.begin(server);
        String all = String.format(
                "runs %d ticks %.0f | break of the struck block %.2f ms | vein start %.2f ms | Chain.tickAll median %.3f p90 %.3f max %.3f ms | chain sum %.1f ms | server ticks sum %.1f max %.1f ms",
                RESULTS.size(), med(8), med(0), med(1), med(2), med(3), med(4), med(5), med(6), med(7));
        SelfTest.record("perf: numbers (medians of " + RESULTS.size() + " chains of 64)", true, all);

        // Column 1 is startMs, the Hooks.drain time measured in startRun.
        Rig.check("perf: mining tick (vein start for 64 blocks) <= 3 ms", med(1) <= 3.0,
                String.format("%.2f ms (1.3.3: 12.8)", med(1)));
        Rig.check("perf: chain tick median <= 0.5 ms", med(2) <= 0.5, String.format("%.3f ms", med(2)));
        // Column 4 is the slowest chain tick of each run.
        Rig.check("perf: busiest chain tick <= 3 ms", med(4) <= 3.0, String.format("%.3f ms (1.3.3: 9.4; PRD guess 0.5)", med(4)));
        Rig.check("perf: whole chain <= 40 ms", med(5) <= 40.0, String.format("%.1f ms (1.3.3: 212)", med(5)));
        Rig.clear();
        Rig.player.teleportTo(home.x, home.y, home.z); // out of the dug-up arena, for whatever runs next
    }

    private static long[] tickTimes(MinecraftServer s) {
        return s.getTickTimesNanos();
    }
}
