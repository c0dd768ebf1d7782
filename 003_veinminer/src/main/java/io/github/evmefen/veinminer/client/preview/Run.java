/*
 * Simulates one vein-mining preview up front so it can be queried at any tick. The constructor
 * works in a fixed order: it builds the mined set (origin cell 0, plus a breadth-first scan when
 * veining), gives each block a break delay by distance in chain mode, picks a landing spot, makes
 * ghosts in chain mode or pops otherwise, and finally times falling blocks. mined, delay,
 * fallStart and fallDrop are parallel arrays indexed by patch cell. hollow, ground, pop and stand
 * read them afterwards, and lastTick holds the tick by which everything has settled.
 */
package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.veinminer.core.Arc;
import io.github.evmefen.veinminer.core.Delays;
import io.github.evmefen.veinminer.core.StandKeys;
import io.github.evmefen.veinminer.server.Tune;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

final class Run {

    /**
     * Preview switches. veining enables the scan, chain asks for staggered delays, and max caps
     * the vein including the origin. diagonal allows all 26 neighbours instead of the 6 face
     * neighbours, and own places drops beside the feet instead of at the landing spot.
     */
    record Opts(boolean veining, boolean chain, int max,
                boolean diagonal, boolean own, boolean durability) {}

    /**
     * Player feet position in patch coordinates; nearness, the landing spot and ghost placement
     * all measure from it.
     */
    static final double[] FEET = { 2.4, 0.0, 1.0 };
    static final double EYE = 1.62;

    /**
     * Cap on downward FLOOR_STEP probes when settling the landing spot.
     */
    static final int FLOOR_STEPS = 16;

    final Subject subject;
    final Patch patch;
    final Opts opts;
    final boolean chainMode;

    final int n;
    /**
     * Indexed by patch cell: a mined cell turns to air at its delay tick, which is 0 for every
     * block outside chain mode.
     */
    final boolean[] mined;
    final int[] delay;

    /**
     * One chain-mode drop. born is the tick its block breaks, start is the block centre and spot
     * is where it comes to rest; visible is false once a per-turn or per-chain cap is reached.
     */
    final class Ghost {
        int cell;
        int born;
        double[] start = new double[3];
        double[] spot = new double[3];
        boolean cube;
        boolean own;
        boolean visible;
        /**
         * Bump height, lower in own mode, scaled by Tune.arc().
         */
        double amp;
    }

    /**
     * One drop outside chain mode, with a start point and an initial velocity advanced by pop().
     */
    final class Pop {
        int cell;
        double[] start = new double[3];
        double[] v = new double[3];
    }

    /**
     * Mined cells in mining order: cell 0 first, then the scan results.
     */
    final List<Integer> order = new ArrayList<>();
    final List<Ghost> ghosts = new ArrayList<>();
    final List<Pop> pops = new ArrayList<>();

    final double[] landing;
    /**
     * Largest chain delay; stays 0 outside chain mode.
     */
    int maxDelay;

    int lastTick;

    /**
     * Tick at which each unmined block starts falling, or -1 when it stays put.
     */
    final int[] fallStart;

    /**
     * Number of blocks each falling block drops.
     */
    final int[] fallDrop;
    /**
     * Index into Arc.SPREAD, advanced only for visible ghosts outside own mode.
     */
    private int dir;

    Run(Subject subject, Opts opts) {
        this.subject = subject;
        this.patch = subject.patch();
        this.opts = opts;
        this.n = patch.size();
        this.mined = new boolean[n];
        this.delay = new int[n];
        this.fallStart = new int[n];
        this.fallDrop = new int[n];
        Arrays.fill(fallStart, -1);
        // Cell 0 is the block that was broken, so it is mined whatever opts say.
        mined[0] = true;
        order.add(0);
        if (opts.veining()) {
            for (int p : scan()) {
                mined[p] = true;
                order.add(p);
            }
        }
        // A single block has nothing to stagger, so chain mode needs at least one veined block.
        chainMode = opts.chain() && order.size() > 1;
        if (chainMode) {
            double[] dist = new double[order.size() - 1];
            for (int k = 1; k < order.size(); k++) {
                int[] c = patch.at[order.get(k)];
                // Distance runs from each block's coordinates to (0,0,0). The origin is skipped,
                // so dist[k-1] belongs to order[k] and cell 0 keeps delay 0.
                dist[k - 1] = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
            }
            Delays.Plan plan = Delays.plan(dist, Tune.delayK());
            for (int k = 1; k < order.size(); k++) {
                delay[order.get(k)] = plan.delays()[k - 1];
            }
            maxDelay = plan.maxDelay();
        }
        // Must come after the mined set and the delays, because hollow() reads both.
        landing = landingSpot();
        if (chainMode) {
            makeGhosts();
        } else {
            makePops();
        }
        // Runs last because it reads the delays of mined blocks under each column.
        fall();
        // Keeps the run alive 24 ticks past the last break; outside chain mode maxDelay is 0, so
        // the floor is 24.
        lastTick = Math.max(lastTick, maxDelay + 10 + 14);
    }

    // Breadth-first search from the origin block, taking the blocks nearest the feet first.
    private List<Integer> scan() {
        // The origin already counts toward max, so max 5 leaves room for 4 veined blocks, and max
        // 0 or 1 adds none.
        int limit = Math.max(0, opts.max() - 1);
        List<Integer> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        // seen stops a cell being queued twice when two frontier cells share a neighbour.
        seen.add(0);
        List<Integer> frontier = List.of(0);
        while (!frontier.isEmpty() && out.size() < limit) {
            List<Integer> found = new ArrayList<>();
            for (int p : frontier) {
                int[] c = patch.at[p];
                for (int x = -1; x <= 1; x++) {
                    for (int y = -1; y <= 1; y++) {
                        for (int z = -1; z <= 1; z++) {
                            if (x == 0 && y == 0 && z == 0) {
                                continue;
                            }
                            // Without diagonals only offsets with one nonzero axis pass, which
                            // leaves the 6 face neighbours.
                            if (!opts.diagonal() && Math.abs(x) + Math.abs(y) + Math.abs(z) != 1) {
                                continue;
                            }
                            int q = patch.find(c[0] + x, c[1] + y, c[2] + z);
                            if (q >= 0 && seen.add(q)) {
                                found.add(q);
                            }
                        }
                    }
                }
            }
            // Each layer is sorted by distance to the feet, so when the limit cuts a layer short
            // the nearest blocks win.
            found.sort(Comparator.comparingDouble(this::nearness));
            for (int q : found) {
                if (out.size() >= limit) {
                    break;
                }
                out.add(q);
            }
            // The whole layer becomes the next frontier, even cells past the limit, but the loop
            // condition stops once out is full.
            frontier = found;
        }
        return out;
    }

    /**
     * Squared distance from the block centre (y + 0.5) to FEET; the squared value is enough for
     * sorting.
     */
    private double nearness(int cell) {
        int[] c = patch.at[cell];
        double dx = c[0] - FEET[0];
        double dy = c[1] + 0.5 - FEET[1];
        double dz = c[2] - FEET[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Air test at a given tick. Anything below y 0 is solid ground, cells outside the patch are
     * air, and mined cells become air once their delay has passed.
     */
    boolean hollow(int cx, int cy, int cz, int tick) {
        if (cy < 0) {
            return false;
        }
        int i = patch.find(cx, cy, cz);
        return i < 0 || (mined[i] && delay[i] <= tick);
    }

    /**
     * Rounds to the nearest cell with ties going up: 2.4 gives 2, 2.5 gives 3, -0.5 gives 0.
     */
    private static int cell(double v) {
        return (int) Math.floor(v + 0.5);
    }

    private double[] landingSpot() {
        double dx = FEET[0];
        double dy = 1.12;
        double dz = FEET[2];
        // Normalises the direction (FEET x, 1.12, FEET z) and walks LAND_DISTANCE along it from
        // the origin centre.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double px = dx / len * Arc.LAND_DISTANCE;
        double py = 0.5 + dy / len * Arc.LAND_DISTANCE;
        double pz = dz / len * Arc.LAND_DISTANCE;
        // If that point is inside a solid block, drops land on the origin block centre instead.
        if (!hollow(cell(px), (int) Math.floor(py), cell(pz), 0)) {
            return new double[] { 0.0, 0.5, 0.0 };
        }
        double y = py;
        // Steps down while the cell just under the probe is air, at most FLOOR_STEPS times.
        for (int i = 0; i < FLOOR_STEPS && airAt(px, y - Arc.FLOOR_PROBE, pz); i++) {
            y -= Arc.FLOOR_STEP;
        }
        // If stepping stopped on something solid, y snaps to that block top; if the step cap ran
        // out over air, y stays fractional.
        if (!hollow(cell(px), (int) Math.floor(y - Arc.FLOOR_PROBE), cell(pz), 0)) {
            y = Math.floor(y);
        }
        return new double[] { px, y, pz };
    }

    /**
     * Same as hollow at tick 0, but for a world point; a negative y is never air.
     */
    private boolean airAt(double x, double y, double z) {
        int cy = (int) Math.floor(y);
        return cy >= 0 && hollow(cell(x), cy, cell(z), 0);
    }

    private void makeGhosts() {
        int shown = 0;
        // Walks ages in ascending order, so ghosts are created by break tick and, within one tick,
        // in mining order; the visibility caps therefore favour the earliest breaks.
        for (int age = 0; age <= maxDelay; age++) {
            int visTurn = 0;
            for (int cell : order) {
                if (delay[cell] != age) {
                    continue;
                }
                Ghost g = new Ghost();
                // Hidden ghosts are still created and timed, but they do not count toward either
                // cap.
                boolean hide = visTurn >= Arc.MAX_VISIBLE_PER_TURN || shown >= Arc.MAX_VISIBLE_PER_CHAIN;
                if (!hide) {
                    visTurn++;
                    shown++;
                }
                int[] c = patch.at[cell];
                g.cell = cell;
                g.born = age;
                // A subject without an item drops its own block as a cube.
                g.cube = subject.item() == null;
                g.own = opts.own();
                g.visible = !hide;
                g.start = new double[] { c[0], c[1] + 0.5, c[2] };
                g.amp = (opts.own() ? Arc.BUMP_LO : Arc.BUMP_HI) * Tune.arc();
                spotFor(g, age);
                ghosts.add(g);
                // Each ghost needs 24 ticks after its birth to settle.
                lastTick = Math.max(lastTick, age + 10 + 14);
            }
        }
    }

    /**
     * Heading with 0 along +z: dx 0 and dz 1 give atan2(1, 0) - pi/2 = 0.
     */
    private static double yaw(double dx, double dz) {
        return Math.atan2(dz, dx) - Math.PI / 2.0;
    }

    private void spotFor(Ghost g, int age) {
        double rest = Arc.rest(g.cube);
        double[] base;
        if (g.own) {
            double y = yaw(g.start[0] - FEET[0], g.start[2] - FEET[2]);
            // sin(yaw) equals minus the cosine of the heading toward the block, and cos(yaw)
            // equals its sine. The base therefore sits OWN_DISTANCE from the feet toward the
            // block, at feet height.
            base = new double[] { FEET[0] - Math.sin(y) * Arc.OWN_DISTANCE, FEET[1], FEET[2] + Math.cos(y) * Arc.OWN_DISTANCE };
        } else {
            // Pre-incrementing makes the first visible ghost use SPREAD[1] when SPREAD has more
            // than one entry, then wraps to 0; hidden ghosts reuse the current offset.
            if (g.visible && ++dir >= Arc.SPREAD.length) {
                dir = 0;
            }
            double y = yaw(FEET[0] - landing[0], FEET[2] - landing[2]);
            double left = Arc.SPREAD[dir][0];
            double fwd = Arc.SPREAD[dir][1];
            // Rotates the (left, forward) offset so that forward points from the landing spot
            // toward the feet.
            double cx = landing[0] + Math.cos(y) * left - Math.sin(y) * fwd;
            double cz = landing[2] + Math.sin(y) * left + Math.cos(y) * fwd;
            // An offset cell that is still solid at this ghost's birth tick falls back to the
            // plain landing spot.
            boolean free = hollow(cell(cx), (int) Math.floor(landing[1] + Arc.HOLLOW_PROBE), cell(cz), age);
            base = free ? new double[] { cx, landing[1], cz } : landing;
        }
        // Arc.rest lifts the resting point by an amount that depends on cube or item form.
        g.spot = new double[] { base[0], base[1] + rest, base[2] };
    }

    private void makePops() {
        // A fixed seed gives the same scatter every time the run is rebuilt.
        Random r = new Random(5);
        for (int cell : order) {
            Pop p = new Pop();
            int[] c = patch.at[cell];
            p.cell = cell;
            p.start = new double[] { c[0], c[1] + 0.375, c[2] };
            // Horizontal speeds fall in [-0.1, 0.1) and the upward speed is 0.2.
            p.v = new double[] { r.nextDouble() * 0.2 - 0.1, 0.2, r.nextDouble() * 0.2 - 0.1 };
            if (subject.falls() && cell == 0) {
                // A falling origin block sends its drop along +x at 0.16 to 0.21.
                p.v[0] = 0.16 + r.nextDouble() * 0.05;
            }
            pops.add(p);
        }
        // Pops settle within 26 ticks.
        lastTick = Math.max(lastTick, 26);
    }

    /**
     * True when drops go straight to the player without a chain, which needs at least one veined
     * block.
     */
    boolean toFeet() {
        return !opts.chain() && opts.own() && order.size() > 1;
    }

    /**
     * Height of the highest unmined block top in the column around (x, z), lowered by its drop if
     * it falls; an empty column gives 0. Time is ignored, so falling blocks already count at their
     * final height.
     */
    double ground(double x, double z) {
        int cx = cell(x);
        int cz = cell(z);
        double top = 0.0;
        for (int i = 0; i < n; i++) {
            int[] c = patch.at[i];
            if (c[0] == cx && c[2] == cz && !mined[i]) {
                top = Math.max(top, c[1] + 1 - (fallStart[i] >= 0 ? fallDrop[i] : 0));
            }
        }
        return top;
    }

    double[] pop(Pop p, double t) {
        double x = p.start[0];
        double y = p.start[1];
        double z = p.start[2];
        double vx = p.v[0];
        double vy = p.v[1];
        double vz = p.v[2];
        double px = x;
        double py = y;
        double pz = z;
        // Runs floor(t)+1 whole ticks and keeps the previous position for interpolation. t 0
        // returns start, and t 1.5 lands halfway between the states after ticks 1 and 2.
        for (int i = 0; i <= (int) t; i++) {
            px = x;
            py = y;
            pz = z;
            vy -= 0.04;
            x += vx;
            y += vy;
            z += vz;
            double g = ground(x, z);
            // On contact, downward speed bounces back at half strength and horizontal speed is
            // damped by 0.588; in the air the horizontal drag is 0.98.
            if (y <= g) {
                y = g;
                if (vy < 0) {
                    vy *= -0.5;
                }
                vx *= 0.588;
                vz *= 0.588;
            } else {
                vx *= 0.98;
                vz *= 0.98;
            }
            vy *= 0.98;
        }
        double frac = t - (int) t;
        return new double[] {
                px + (x - px) * frac,
                py + (y - py) * frac,
                pz + (z - pz) * frac
        };
    }

    // Works out when and how far unmined blocks drop once blocks below them are mined.
    private void fall() {
        if (!subject.falls()) {
            return;
        }
        for (int i = 0; i < n; i++) {
            if (mined[i]) {
                continue;
            }
            int[] c = patch.at[i];
            // below counts the unmined blocks under this one in its column, which it will come to
            // rest on.
            int below = 0;
            int support = -1;
            for (int j = 0; j < n; j++) {
                int[] d = patch.at[j];
                if (j != i && d[0] == c[0] && d[2] == c[2] && d[1] < c[1] && !mined[j]) {
                    below++;
                }
            }
            // gone counts the mined blocks under it, and support becomes the latest delay among
            // them, when the last of them vanishes.
            int gone = 0;
            for (int j = 0; j < n; j++) {
                int[] d = patch.at[j];
                if (d[0] == c[0] && d[2] == c[2] && d[1] < c[1] && mined[j]) {
                    gone++;
                    support = Math.max(support, delay[j]);
                }
            }
            // A column with nothing mined under this block stays still.
            if (gone == 0) {
                continue;
            }
            // rank counts the unmined blocks below that have a mined block beneath them and so
            // fall too. Each one delays this block by 2 more ticks, so a stack falls bottom first.
            int rank = 0;
            for (int j = 0; j < n; j++) {
                int[] d = patch.at[j];
                if (mined[j] || d[0] != c[0] || d[2] != c[2] || d[1] >= c[1]) {
                    continue;
                }
                boolean falling = false;
                for (int k = 0; k < n; k++) {
                    int[] e = patch.at[k];
                    if (mined[k] && e[0] == c[0] && e[2] == c[2] && e[1] < d[1]) {
                        falling = true;
                    }
                }
                if (falling) {
                    rank++;
                }
            }
            // Example: a mined block at y 0 with delay 4, a falling block at y 1 and this block at
            // y 2 give rank 1 and below 1, so it starts at tick 8 and drops 1 to y 1.
            fallStart[i] = support + 2 * (rank + 1);
            fallDrop[i] = c[1] - below;
            // The run stays alive 10 ticks plus 3 per block dropped after the fall begins.
            lastTick = Math.max(lastTick, fallStart[i] + 10 + 3 * fallDrop[i]);
        }
    }

    // Interpolates the squash-and-stretch keyframes at time o.
    static double[] stand(double o, double squash) {
        double wx = 1.0;
        double wy = 1.0;
        for (StandKeys.Key k : StandKeys.KEYS) {
            double tx = StandKeys.tuned(k.scaleXz(), squash);
            double ty = StandKeys.tuned(k.scaleY(), squash);
            // Before the first key, both scales stay at 1.
            if (o < k.tick()) {
                break;
            }
            // Inside a key, blends linearly from the previous values to this key's tuned values;
            // halfway through the key, u is 0.5.
            if (o < k.tick() + k.duration()) {
                double u = (o - k.tick()) / k.duration();
                return new double[] { wx + (tx - wx) * u, wy + (ty - wy) * u };
            }
            // A finished key's values become the start of the next one, and after the last key
            // they are held.
            wx = tx;
            wy = ty;
        }
        return new double[] { wx, wy };
    }
}
