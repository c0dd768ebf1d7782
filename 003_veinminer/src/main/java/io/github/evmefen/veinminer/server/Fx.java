package io.github.evmefen.veinminer.server;

import com.mojang.math.Transformation;

import io.github.evmefen.veinminer.core.StandKeys;
import io.github.evmefen.veinminer.mixin.BlockDisplayAccess;
import io.github.evmefen.veinminer.mixin.DisplayAccess;
import io.github.evmefen.veinminer.mixin.ItemDisplayAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The display entities that stand in for the blocks of a vein: stands that
 * animate one key of the pattern each, and item ghosts.
 *
 * <p>Animation is done through display interpolation: the target pose and the
 * number of ticks to reach it are set, and the client eases between them.
 * Each display carries a brightness override taken from the light around it.
 */
public final class Fx {
    private Fx() {}

    /** Tag carried by every display spawned here. */
    public static final String TAG = "veinminer.fx";

    /** Additional tag carried by item ghosts. */
    public static final String GHOST_TAG = "veinminer.ghost";

    /** Every display we spawned that is still live, and the chain that owns it. */
    private static final Map<Display, Chain> LIVE = new IdentityHashMap<>();

    /**
     * Identity rotation used for both rotations of every transformation built here; nothing here
     * mutates it.
     */
    private static final Quaternionf NONE = new Quaternionf();

    /**
     * Judged by tag rather than by membership in LIVE, so it also matches displays this run never
     * registered.
     */
    public static boolean ours(Entity e) {
        return e instanceof Display && e.entityTags().contains(TAG);
    }

    public static Collection<Display> live() {
        // A copy, so callers can kill displays while walking the result without disturbing LIVE.
        return List.copyOf(LIVE.keySet());
    }

    public static int liveCount() {
        return LIVE.size();
    }

    // --- spawning ---------------------------------------------------------------------

    /**
     * Spawns a stand for one key of the pattern: an item display for blocks that
     * {@link #glows glow}, a block display otherwise.
     *
     * @param n      the key's block offset from {@code block}; also encoded as the glow colour.
     * @param light  the brightness override to apply.
     */
    static Display stand(Chain owner, ServerLevel level, BlockState state, BlockPos block, int[] n, Brightness light) {
        Display display;
        if (glows(state)) {
            Display.ItemDisplay items = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
            ((ItemDisplayAccess) items).veinminer$setItemStack(new ItemStack(state.getBlock().asItem()));
            ((ItemDisplayAccess) items).veinminer$setItemTransform(ItemDisplayContext.NONE);
            display = items;
        } else {
            Display.BlockDisplay blocks = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
            ((BlockDisplayAccess) blocks).veinminer$setBlockState(state);
            display = blocks;
        }

        display.addTag(TAG);
        // The entity sits on the key's offset cell, and the transformation pulls the visual back
        // onto the block. With n = {1, 0, 0}, the entity is at x + 1 and the x translation is
        // -1.003.
        display.snapTo(block.getX() + n[0], block.getY() + n[1], block.getZ() + n[2]);

        // Translated back onto the original block and scaled slightly past a full
        // cube on every side. Item displays are centred on their origin, so they
        // are shifted by half their size.
        double size = 1.006;
        // A 1.006 cube translated by -0.003 spans -0.003 to 1.003 around the block. Item displays
        // add 0.503 so their centred model covers the same span.
        double itemShift = display instanceof Display.ItemDisplay ? size / 2.0 : 0.0;
        ((DisplayAccess) display).veinminer$setTransformation(
                of(-n[0] - StandKeys.PAD + itemShift, -n[1] - StandKeys.PAD + itemShift, -n[2] - StandKeys.PAD + itemShift,
                        NONE, size, size, size));
        ((DisplayAccess) display).veinminer$setBrightnessOverride(light);
        // The key's mark, stored in the display's glow colour.
        ((DisplayAccess) display).veinminer$setGlowColorOverride(StandKeys.mark(n));
        // Every visual property is set before the entity is added, so the first state sent already
        // carries the full pose.
        level.addFreshEntity(display);

        // A null owner (from still) is never reclaimed by sweep; only kill or clear remove it.
        LIVE.put(display, owner);
        return display;
    }

    /** A single static stand on the block itself, with no owning chain. */
    public static Display still(ServerLevel level, BlockState state, BlockPos block) {
        // Lit from every key offset, not just the block, which is usually solid and reads dark.
        return stand(null, level, state, block, new int[] {0, 0, 0}, lightAround(level, block));
    }

    /**
     * Whether a block is shown as an item display. Judged on the block's own
     * registry path: ores, ancient debris and gilded blackstone.
     */
    static boolean glows(BlockState state) {
        // A block with no item cannot be shown by an item display, so it falls back to a block
        // display.
        if (state.getBlock().asItem() == Items.AIR) return false;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_ore")
                || path.equals("ancient_debris")
                || path.equals("gilded_blackstone");
    }

    /** The brightest block and sky light at any of the key offsets around {@code block}. */
    static Brightness lightAround(ServerLevel level, BlockPos block) {
        // If every offset is skipped, the result is Brightness(0, 0).
        int blockLight = 0;
        int skyLight = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (String key : StandKeys.ORDER) {
            int[] n = StandKeys.offset(key);
            at.set(block.getX() + n[0], block.getY() + n[1], block.getZ() + n[2]);
            // Skip positions outside the build height or in unloaded chunks.
            if (level.isOutsideBuildHeight(at) || !level.hasChunkAt(at)) continue;
            // Each layer takes its own maximum, so the block and sky values may come from
            // different positions.
            blockLight = Math.max(blockLight, level.getBrightness(LightLayer.BLOCK, at));
            skyLight = Math.max(skyLight, level.getBrightness(LightLayer.SKY, at));
        }
        return new Brightness(blockLight, skyLight);
    }

    /** Replaces a display's brightness override. */
    static void setLight(Display d, Brightness light) {
        ((DisplayAccess) d).veinminer$setBrightnessOverride(light);
    }

    // --- per-chip animation -----------------------------------------------------------

    /**
     * Tweens one key into place: scale comes from the key's coefficients tuned by
     * {@code squash}, translation from that scale and the key's offset, over the
     * key's duration.
     */
    static void key(Display d, int[] n, StandKeys.Key k, double squash) {
        double sxz = StandKeys.tuned(k.scaleXz(), squash);
        double sy = StandKeys.tuned(k.scaleY(), squash);
        // Item displays are centred, so they are shifted by half the new scale, as at spawn.
        float cx = d instanceof Display.ItemDisplay ? (float) sxz / 2f : 0f;
        float cy = d instanceof Display.ItemDisplay ? (float) sy / 2f : 0f;
        pose(d,
                new Vector3f(
                        StandKeys.translation((float) sxz, n[0]) + cx,
                        StandKeys.translation((float) sy, n[1]) + cy,
                        StandKeys.translation((float) sxz, n[2]) + cx),
                NONE,
                new Vector3f((float) sxz, (float) sy, (float) sxz),
                k.duration());
    }

    /**
     * Spawns an item ghost at {@code at}, translated by {@code from} and scaled to
     * nothing, with a teleport duration of one tick.
     */
    static Display.ItemDisplay ghost(Chain owner, ServerLevel level, ItemStack stack, Vec3 at, Vec3 from, Brightness light) {
        Display.ItemDisplay d = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
        d.addTag(TAG);
        d.addTag(GHOST_TAG);
        d.snapTo(at.x, at.y, at.z);
        ((ItemDisplayAccess) d).veinminer$setItemStack(stack);
        ((ItemDisplayAccess) d).veinminer$setItemTransform(ItemDisplayContext.GROUND);
        DisplayAccess access = (DisplayAccess) d;
        // Position changes to the ghost ease over one tick instead of jumping.
        access.veinminer$setTeleportDuration(1);
        // Zero scale keeps the ghost invisible until a later pose grows it.
        access.veinminer$setTransformation(of(from.x, from.y, from.z, NONE, 0, 0, 0));
        access.veinminer$setBrightnessOverride(light);
        level.addFreshEntity(d);
        LIVE.put(d, owner);
        return d;
    }

    /** Poses a display, interpolating over the given ticks to reach it. */
    static void pose(Display d, Vector3f translation, Quaternionf left, Vector3f scale, int ticks) {
        DisplayAccess access = (DisplayAccess) d;
        // Transformation takes translation, left rotation, scale and right rotation, in that
        // order.
        access.veinminer$setTransformation(new Transformation(translation, left, scale, NONE));
        access.veinminer$setInterpolationDuration(ticks);
        // A delay of 0 starts the tween as soon as the client receives the new pose.
        access.veinminer$setInterpolationDelay(0);
    }

    /** Poses a display, interpolating over the given ticks to reach it. */
    static void pose(Display d, double tx, double ty, double tz, Quaternionf left, double sx, double sy, double sz, int ticks) {
        pose(d, new Vector3f((float) tx, (float) ty, (float) tz), left,
                new Vector3f((float) sx, (float) sy, (float) sz), ticks);
    }

    /**
     * This sets no interpolation, so a transformation built here shows at once when applied at
     * spawn.
     */
    static Transformation of(double tx, double ty, double tz, Quaternionf left, double sx, double sy, double sz) {
        return new Transformation(new Vector3f((float) tx, (float) ty, (float) tz), left,
                new Vector3f((float) sx, (float) sy, (float) sz), NONE);
    }

    /** Forgets a display and discards it if it is not already removed. */
    static void kill(Display d) {
        // Forgotten even when the entity is already gone, so a repeated kill is harmless.
        LIVE.remove(d);
        if (!d.isRemoved()) d.discard();
    }

    /** Forgets removed displays and kills those whose owning chain has finished. */
    public static void sweep() {
        if (LIVE.isEmpty()) return;
        List<Display> tidy = new ArrayList<>();
        Iterator<Map.Entry<Display, Chain>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Display, Chain> e = it.next();
            Chain owner = e.getValue();
            // Displays removed some other way are only dropped from the map, never discarded
            // again.
            if (e.getKey().isRemoved()) { it.remove(); continue; }
            // Collected and killed after the loop, because kill removes from LIVE and would break
            // this iterator.
            if (owner != null && owner.finished()) tidy.add(e.getKey());
        }
        for (Display d : tidy) kill(d);
    }

    /** Kills every live display. */
    public static void clear() {
        // A copy, because kill mutates LIVE during the loop.
        for (Display d : List.copyOf(LIVE.keySet())) kill(d);
    }
}
