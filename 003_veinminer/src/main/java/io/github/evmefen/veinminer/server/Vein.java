package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.api.VeinminerEvents;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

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
    public static volatile BiPredicate<ServerLevel, BlockPos> unloaded;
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
    public static boolean loaded(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return false;
        if (!level.hasChunkAt(pos)) return false;
        BiPredicate<ServerLevel, BlockPos> check = unloaded;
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
    public static List<BlockPos> scan(ServerLevel level, Vec3 near,
                                        BlockPos origin, String group,
                                        int limit, int visitCap, boolean diagonal) {
        int[][] offsets = diagonal ? ALL : FACES;
        List<BlockPos> out = new ArrayList<>();
        var visited = new LongOpenHashSet();
        visited.add(origin.asLong());
        // seen counts every position marked visited, including ones later rejected by reach or
        // group. So visitCap bounds the work even when few blocks match.
        int seen = 1; // the origin counts as visited
        // Level-synchronous BFS: each level is sorted by distance before it is
        // added, so a level cut short drops its farthest blocks.
        List<BlockPos> found;
        // The search stops when a level finds nothing, the limit is reached or the visit cap is
        // hit. A limit of 0 or less returns an empty list.
        for (List<BlockPos> frontier = List.of(origin);
             !frontier.isEmpty() && out.size() < limit && seen < visitCap;
             frontier = found) {
            found = new ArrayList<>();
            scan:
            for (BlockPos p : frontier) {
                for (int[] d : offsets) {
                    // Hitting the cap ends the whole level, but what it found so far is still
                    // sorted and added below.
                    if (seen >= visitCap) break scan;
                    BlockPos q = p.offset(d[0], d[1], d[2]);
                    // A position reached from two frontier blocks is checked once. Rejected
                    // positions stay visited and are never rechecked.
                    if (!visited.add(q.asLong())) continue;
                    seen++;
                    if (Math.abs(q.getX() - origin.getX()) > REACH) continue;
                    if (Math.abs(q.getY() - origin.getY()) > REACH) continue;
                    if (Math.abs(q.getZ() - origin.getZ()) > REACH) continue;
                    if (!loaded(level, q)) continue;
                    BlockState state = level.getBlockState(q);
                    if (state.hasBlockEntity()) continue;
                    if (!group.equals(Groups.of(state.getBlock()))) continue;
                    if (Chain.claimed(level, q)) continue;
                    found.add(q);
                }
            }
            // Sorted by squared distance to near. List.sort is stable, so equal distances keep
            // their discovery order.
            found.sort(Comparator.comparingDouble(q -> q.distToCenterSqr(near)));
            for (BlockPos q : found) {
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
    public static int run(ServerLevel level, ServerPlayer player, BlockPos origin, String group, ItemStack tool) {
        // One config snapshot for the whole vein.
        Config.Values cfg = Config.get();
        int mined = 0;
        Result stop = null;
        running = true;
        try {
            // The limit is one less than the cap because the origin is not part of the scan.
            // Example: a cap of 64 scans for 63, and the feedback says "Veined 64".
            for (BlockPos pos : scan(level, player.position(), origin, group,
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
    static void toFeet(ServerLevel level, ServerPlayer player, BlockPos pos, int mark) {
        // The box is the block grown by 1 on every side, a 3×3×3 block volume.
        AABB box = new AABB(pos).inflate(1.0);
        Vec3 feet = player.position();
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
                entity -> entity.getId() > mark && !entity.isRemoved())) {
            item.setPos(feet.x, feet.y, feet.z);
            item.setDeltaMovement(Vec3.ZERO);
            item.setPickUpDelay(0);
        }
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, box,
                entity -> entity.getId() > mark && !entity.isRemoved())) {
            orb.setPos(feet.x, feet.y, feet.z);
        }
    }

    /**
     * Action-bar feedback: "Veined N+1" with the origin counted, and a notice
     * when the tool is too worn.
     */
    static void feedback(ServerPlayer player, int mined, String group, Result stop) {
        if (mined > 0) {
            // The fallback text uses the group id, or the readable name of a custom group.
            Object label = Groups.label(group);
            String text = Groups.isCustom(group) ? Groups.readable(group) : group;
            player.displayClientMessage(Component.translatableWithFallback("veinminer.msg.veined",
                    "Veined " + (mined + 1) + " " + text, mined + 1, label), true);
        }
        if (stop == Result.WORN) {
            player.displayClientMessage(Component.translatableWithFallback("veinminer.msg.worn", "Tool is too worn"), true);
        }
    }

    /**
     * Whether the held tool may vein-mine this block: custom groups accept a
     * correct tool, a block no tool tag applies to, or a listed tool; CORRECT
     * groups a correct or listed tool; the rest a tool that can dig and the
     * player's own harvest check.
     */
    public static boolean toolFits(ServerPlayer player, ItemStack tool,
                                   BlockState state, String group) {
        if (Groups.isCustom(group)) {
            return tool.isCorrectToolForDrops(state)
                    || needsNoTool(state)
                    || listedDigs(tool, state);
        }
        if (GroupData.tool(group) == GroupDef.Tool.CORRECT) {
            return tool.isCorrectToolForDrops(state) || listedDigs(tool, state);
        }
        return (tool.is(Hooks.TOOLS) || digsStone(tool) || listedDigs(tool, state))
                && player.hasCorrectToolForDrops(state);
    }

    /**
     * A listed tool that digs the block itself: faster than a hand, or
     * correct for its drops.
     */
    static boolean listedDigs(ItemStack tool, BlockState state) {
        return Tools.listed(tool) && (tool.getDestroySpeed(state) > 1.0f || tool.isCorrectToolForDrops(state));
    }

    /** Digs stone faster than a hand. */
    static boolean digsStone(ItemStack tool) {
        return !tool.isEmpty() && tool.getDestroySpeed(Blocks.STONE.defaultBlockState()) > 1.0f;
    }

    /** The tool stack has been used up (empty, but not the shared empty stack). */
    static boolean gone(ItemStack tool) {
        return tool.isEmpty() && tool != ItemStack.EMPTY;
    }

    /** None of the four tool-requirement tags checked here applies to the block. */
    static boolean needsNoTool(BlockState state) {
        return !state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                && !state.is(BlockTags.MINEABLE_WITH_AXE)
                && !state.is(BlockTags.MINEABLE_WITH_SHOVEL)
                && !state.is(BlockTags.MINEABLE_WITH_HOE);
    }

    /**
     * The block really went, although its break was vetoed or reported as failed: air is left, or
     * only the fluid it held. A block replaced by another, or left unchanged, was not broken.
     */
    public static boolean cleared(BlockState before, BlockState now) {
        return now != before && (now.isAir() || now == before.getFluidState().createLegacyBlock());
    }

    /**
     * Break one block as that player with that tool, if it is loaded, the
     * player may edit it, it is still in the group and the tool fits.
     */
    public static Result breakOne(ServerPlayer player, ItemStack tool, BlockPos pos, String group) {
        // This is an identity check: an equal copy swapped into the hand still counts as a changed
        // tool.
        if (player.getMainHandItem() != tool) return Result.TOOL_CHANGED;
        // This stops with one use left. Example: max 250 with damage 249 leaves 1 and gives WORN.
        // A tool that takes no damage skips this check.
        if (tool.isDamageableItem() && tool.getMaxDamage() - tool.getDamageValue() <= 1) return Result.WORN;
        ServerLevel level = player.level();
        // Every block is checked again here, because earlier breaks in the vein can change the
        // world after the scan.
        if (!loaded(level, pos) || !level.mayInteract(player, pos)) return Result.SKIPPED;
        BlockState state = level.getBlockState(pos);
        if (state.hasBlockEntity() || !group.equals(Groups.of(state.getBlock())) || !toolFits(player, tool, state, group)) return Result.SKIPPED;
        int damage = tool.getDamageValue();
        // The previous value is restored, not false, so a call from inside run leaves running true
        // for the rest of the vein.
        boolean wasRunning = running;
        running = true;
        boolean broke;
        try {
            // A listener may veto the break after taking the block itself; that still counts.
            broke = player.gameMode.destroyBlock(pos) || cleared(state, level.getBlockState(pos));
        } finally {
            running = wasRunning;
        }
        // With durability off, undo the wear of this break.
        if (!Config.get().durability() && !tool.isEmpty()) {
            tool.setDamageValue(damage);
        }
        // A break that fails and leaves the block is SKIPPED, so the vein continues with the next
        // block.
        return broke ? Result.BROKEN : Result.SKIPPED;
    }
}
