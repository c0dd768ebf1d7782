package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.api.VeinminerEvents;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;

/**
 * The vein operation: scan the connected same-group blocks around a start
 * block, then break them.
 */
public final class Vein {
    /** The outcome of breaking one block. */
    public enum Result {
        /**
         * BROKEN counts toward the total. SKIPPED moves on to the next block. WORN and
         * TOOL_CHANGED stop the whole vein.
         */
        BROKEN,
        SKIPPED,
        WORN,
        TOOL_CHANGED
    }

    /** The 6 face-adjacent offsets; the common case on straight veins. */
    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** All 26 neighbours (faces, edges, corners), for the diagonal flood fill. */
    private static final int[][] ALL = neighbours();
    /**
     * Max axis distance from the broken block, so the vein stays within a
     * 33³ cube.
     */
    public static final int REACH = 16;

    /** Optional hook that reports positions as unloaded; null = off. */
    public static volatile BiPredicate<class_3218, class_2338> unloaded;
    /** True while a vein is being broken. */
    private static boolean running;

    private Vein() {
    }

    private static int[][] neighbours() {
        int[][] out = new int[26][];
        int n = 0;
        // The 27 cells of the 3×3×3 cube minus the centre give 26.
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            if (x != 0 || y != 0 || z != 0) out[n++] = new int[]{x, y, z};
        }
        return out;
    }

    /** False outside the build height, in unloaded chunks, or where {@link #unloaded} says so. */
    public static boolean loaded(class_3218 level, class_2338 pos) {
        if (level.method_31606(pos)) return false;
        if (!level.method_22340(pos)) return false;
        BiPredicate<class_3218, class_2338> check = unloaded;
        return check == null || !check.test(level, pos);
    }

    /** True while a vein is being broken. */
    public static boolean running() {
        return running;
    }

    /**
     * The side-effect-free component search: up to {@code limit} same-group
     * blocks connected to {@code origin}, breadth-first and nearest to
     * {@code near} first within each level, no farther than {@link #REACH}
     * on any axis, visiting at most {@code visitCap} positions.
     */
    public static List<class_2338> scan(class_3218 level, class_243 near,
                                        class_2338 origin, String group,
                                        int limit, int visitCap, boolean diagonal) {
        int[][] offsets = diagonal ? ALL : FACES;
        List<class_2338> out = new ArrayList<>();
        var visited = new LongOpenHashSet();
        visited.add(origin.method_10063());
        // seen counts every position marked visited, including ones later rejected by reach or
        // group. So visitCap bounds the work even when few blocks match.
        int seen = 1; // the origin counts as visited
        // Level-synchronous BFS: each level is sorted by distance before it is
        // added, so a level cut short drops its farthest blocks.
        List<class_2338> found;
        // The search stops when a level finds nothing, the limit is reached or the visit cap is
        // hit. A limit of 0 or less returns an empty list.
        for (List<class_2338> frontier = List.of(origin);
             !frontier.isEmpty() && out.size() < limit && seen < visitCap;
             frontier = found) {
            found = new ArrayList<>();
            scan:
            for (class_2338 p : frontier) {
                for (int[] d : offsets) {
                    // Hitting the cap ends the whole level, but what it found so far is still
                    // sorted and added below.
                    if (seen >= visitCap) break scan;
                    class_2338 q = p.method_10069(d[0], d[1], d[2]);
                    // A position reached from two frontier blocks is checked once. Rejected
                    // positions stay visited and are never rechecked.
                    if (!visited.add(q.method_10063())) continue;
                    seen++;
                    if (Math.abs(q.method_10263() - origin.method_10263()) > REACH) continue;
                    if (Math.abs(q.method_10264() - origin.method_10264()) > REACH) continue;
                    if (Math.abs(q.method_10260() - origin.method_10260()) > REACH) continue;
                    if (!loaded(level, q)) continue;
                    class_2680 state = level.method_8320(q);
                    if (state.method_31709()) continue;
                    if (!group.equals(Groups.of(state.method_26204()))) continue;
                    if (Chain.claimed(level, q)) continue;
                    found.add(q);
                }
            }
            // Sorted by squared distance to near. List.sort is stable, so equal distances keep
            // their discovery order.
            found.sort(Comparator.comparingDouble(q -> q.method_19770(near)));
            for (class_2338 q : found) {
                // The limit can cut a level short; its farthest blocks are the ones dropped.
                if (out.size() >= limit) break;
                out.add(q);
            }
        }
        return out;
    }

    /**
     * Breaks the vein around {@code origin} (the origin itself excluded) and
     * returns the number of blocks broken.
     */
    public static int run(class_3218 level, class_3222 player, class_2338 origin, String group, class_1799 tool) {
        // One config snapshot for the whole vein.
        Config.Values cfg = Config.get();
        int mined = 0;
        Result stop = null;
        running = true;
        try {
            // The limit is one less than the cap because the origin is not part of the scan.
            // Example: a cap of 64 scans for 63, and the feedback says "Veined 64".
            for (class_2338 pos : scan(level, player.method_73189(), origin, group,
                    Lag.maxBlocks(GroupData.cap(group, cfg.maxBlocks())) - 1, cfg.visitCap(), cfg.diagonal())) {
                // The mark precedes the break, so this break's drops are
                // exactly the entities newer than it.
                int mark = cfg.drops() == 1 ? Chain.mark(level) : 0;
                Result result = breakOne(player, tool, pos, group);
                if (result == Result.BROKEN) {
                    mined++;
                    // Only this break's drops move; older items stay.
                    if (cfg.drops() == 1) toFeet(level, player, pos, mark);
                } else if (result != Result.SKIPPED) {
                    // The vein stops at the first WORN or TOOL_CHANGED; the blocks after it are
                    // not tried.
                    stop = result;
                    break;
                }
            }
        } finally {
            // The flag is reset even if a break throws.
            running = false;
        }
        // Feedback and listeners run after the flag is reset. Listeners get the count without the
        // origin.
        if (cfg.feedback()) feedback(player, mined, group, stop);
        for (VeinminerEvents.AfterVein listener : VeinminerEvents.AFTER_VEIN.listeners()) {
            listener.after(level, player, origin, group, mined);
        }
        return mined;
    }

    /** Moves the items and experience orbs spawned after {@code mark} around {@code pos} to the player's feet. */
    static void toFeet(class_3218 level, class_3222 player, class_2338 pos, int mark) {
        // The box is the block grown by 1 on every side, a 3×3×3 block volume.
        class_238 box = new class_238(pos).method_1014(1.0);
        class_243 feet = player.method_73189();
        for (class_1542 item : level.method_8390(class_1542.class, box,
                entity -> entity.method_5628() > mark && !entity.method_31481())) {
            item.method_5814(feet.field_1352, feet.field_1351, feet.field_1350);
            item.method_18799(class_243.field_1353);
            item.method_6982(0);
        }
        for (class_1303 orb : level.method_8390(class_1303.class, box,
                entity -> entity.method_5628() > mark && !entity.method_31481())) {
            orb.method_5814(feet.field_1352, feet.field_1351, feet.field_1350);
        }
    }

    /**
     * Action-bar feedback: "Veined N+1" with the origin counted, and a notice
     * when the tool is too worn.
     */
    static void feedback(class_3222 player, int mined, String group, Result stop) {
        if (mined > 0) {
            // The fallback text uses the group id, or the readable name of a custom group.
            Object label = Groups.label(group);
            String text = Groups.isCustom(group) ? Groups.readable(group) : group;
            player.method_7353(class_2561.method_48322("veinminer.msg.veined",
                    "Veined " + (mined + 1) + " " + text, mined + 1, label), true);
        }
        if (stop == Result.WORN) {
            player.method_7353(class_2561.method_48321("veinminer.msg.worn", "Tool is too worn"), true);
        }
    }

    /**
     * Whether the held tool may vein-mine this block: custom groups accept a
     * correct tool, a block no tool tag applies to, or a listed tool; CORRECT
     * groups a correct or listed tool; the rest a tool that can dig and the
     * player's own harvest check.
     */
    public static boolean toolFits(class_3222 player, class_1799 tool,
                                   class_2680 state, String group) {
        if (Groups.isCustom(group)) {
            return tool.method_7951(state)
                    || needsNoTool(state)
                    || listedDigs(tool, state);
        }
        if (GroupData.tool(group) == GroupDef.Tool.CORRECT) {
            return tool.method_7951(state) || listedDigs(tool, state);
        }
        return (tool.method_31573(Hooks.TOOLS) || digsStone(tool) || listedDigs(tool, state))
                && player.method_7305(state);
    }

    /**
     * A listed tool that digs the block itself: faster than a hand, or
     * correct for its drops.
     */
    static boolean listedDigs(class_1799 tool, class_2680 state) {
        return Tools.listed(tool) && (tool.method_7924(state) > 1.0f || tool.method_7951(state));
    }

    /** Digs stone faster than a hand. */
    static boolean digsStone(class_1799 tool) {
        return !tool.method_7960() && tool.method_7924(class_2246.field_10340.method_9564()) > 1.0f;
    }

    /** The tool stack has been used up (empty, but not the shared empty stack). */
    static boolean gone(class_1799 tool) {
        return tool.method_7960() && tool != class_1799.field_8037;
    }

    /** None of the four tool-requirement tags checked here applies to the block. */
    static boolean needsNoTool(class_2680 state) {
        return !state.method_26164(class_3481.field_33715)
                && !state.method_26164(class_3481.field_33713)
                && !state.method_26164(class_3481.field_33716)
                && !state.method_26164(class_3481.field_33714);
    }

    /**
     * Break one block as that player with that tool, if it is loaded, the
     * player may edit it, it is still in the group and the tool fits.
     */
    public static Result breakOne(class_3222 player, class_1799 tool, class_2338 pos, String group) {
        // This is an identity check: an equal copy swapped into the hand still counts as a changed
        // tool.
        if (player.method_6047() != tool) return Result.TOOL_CHANGED;
        // This stops with one use left. Example: max 250 with damage 249 leaves 1 and gives WORN.
        // A tool that takes no damage skips this check.
        if (tool.method_7963() && tool.method_7936() - tool.method_7919() <= 1) return Result.WORN;
        class_3218 level = player.method_51469();
        // Every block is checked again here, because earlier breaks in the vein can change the
        // world after the scan.
        if (!loaded(level, pos) || !level.method_8505(player, pos)) return Result.SKIPPED;
        class_2680 state = level.method_8320(pos);
        if (state.method_31709() || !group.equals(Groups.of(state.method_26204())) || !toolFits(player, tool, state, group)) return Result.SKIPPED;
        int damage = tool.method_7919();
        // The previous value is restored, not false, so a call from inside run leaves running true
        // for the rest of the vein.
        boolean was = running;
        running = true;
        boolean broke;
        try {
            broke = player.field_13974.method_14266(pos);
        } finally {
            running = was;
        }
        // With durability off, undo the wear of this break.
        if (!Config.get().durability() && !tool.method_7960()) {
            tool.method_7974(damage);
        }
        // A break that fails is SKIPPED, so the vein continues with the next block.
        return broke ? Result.BROKEN : Result.SKIPPED;
    }
}
