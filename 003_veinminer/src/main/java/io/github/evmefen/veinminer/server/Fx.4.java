package io.github.evmefen.veinminer.server;

import com.mojang.math.Transformation;

import io.github.evmefen.veinminer.core.StandKeys;
import io.github.evmefen.veinminer.mixin.BlockDisplayAccess;
import io.github.evmefen.veinminer.mixin.DisplayAccess;
import io.github.evmefen.veinminer.mixin.ItemDisplayAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Display-entity effects: stands that cover a block and ghosts that carry an item stack.
 * Every spawned display is tracked together with the chain that owns it, so finished chains
 * can be swept up and everything can be cleared at once.
 */
public final class Fx {

    /** Carried by every display entity this mod spawns — how teardown finds its own. */
    public static final String TAG = "veinminer.fx";

    /** Additionally carried by ghost item displays. */
    public static final String GHOST_TAG = "veinminer.ghost";

    /**
     * Keyed by identity. The value is the owning chain, or null for a stand from still(), which
     * sweep() never discards.
     */
    private static final Map<Display, Chain> LIVE = new IdentityHashMap<>();
    /**
     * One identity quaternion shared by every transformation built here, so it must never be
     * modified in place.
     */
    private static final Quaternionf NONE = new Quaternionf();

    private Fx() {}

    public static boolean ours(Entity e) {
        return e instanceof Display && e.getTags().contains(TAG);
    }

    public static Collection<Display> live() {
        // Returns a snapshot, so callers can keep iterating while kill() removes entries from
        // LIVE.
        return List.copyOf(LIVE.keySet());
    }

    public static int liveCount() {
        return LIVE.size();
    }

    /**
     * A stand with no owning chain, lit from its surroundings; {@link #sweep} never removes it.
     */
    public static Display still(ServerLevel level, BlockState state, BlockPos block) {
        // A zero offset and a null owner: the stand sits on the block itself and stays until
        // kill() or clear().
        return stand(null, level, state, block, new int[] {0, 0, 0}, lightAround(level, block));
    }

    /**
     * True for ore-like blocks (ids ending in {@code _ore}, ancient debris, gilded blackstone),
     * which are shown as item displays instead of block displays. Blocks without an item never
     * count.
     */
    static boolean glows(BlockState state) {
        // Checked first, because an item display for a block with no item form would render
        // nothing.
        if (state.getBlock().asItem() == Items.AIR) return false;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_ore") || path.equals("ancient_debris") || path.equals("gilded_blackstone");
    }

    /**
     * The brightest block light and sky light found at the {@link StandKeys} offsets around
     * {@code block}, skipping positions outside the build height or in unloaded chunks.
     */
    static Brightness lightAround(ServerLevel level, BlockPos block) {
        int blockLight = 0;
        int skyLight = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (String key : StandKeys.ORDER) {
            int[] o = StandKeys.offset(key);
            p.set(block.getX() + o[0], block.getY() + o[1], block.getZ() + o[2]);
            // Skipped positions add nothing, so if every offset is skipped the result is
            // Brightness(0, 0).
            if (level.isOutsideBuildHeight(p) || !level.hasChunkAt(p)) continue;
            blockLight = Math.max(blockLight, level.getBrightness(LightLayer.BLOCK, p));
            skyLight = Math.max(skyLight, level.getBrightness(LightLayer.SKY, p));
        }
        // Each layer is maximised on its own. For example, a neighbour with block 12, sky 0 and
        // another with block 3, sky 15 give Brightness(12, 15).
        return new Brightness(blockLight, skyLight);
    }

    /** Replaces the brightness override of a live display. */
    static void setLight(Display d, Brightness light) {
        ((DisplayAccess) d).veinminer$setBrightnessOverride(light);
    }

    /**
     * Spawns a stand for {@code state} at {@code block} shifted by {@code n}, slightly larger than
     * a block, tinted with {@link StandKeys#mark}, and registers it under {@code owner}.
     */
    static Display stand(Chain owner, ServerLevel level, BlockState state, BlockPos block, int[] n, Brightness light) {
        Display d;
        if (glows(state)) {
            var item = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
            ((ItemDisplayAccess) item).veinminer$setItemStack(new ItemStack(state.getBlock().asItem()));
            ((ItemDisplayAccess) item).veinminer$setItemTransform(ItemDisplayContext.NONE);
            d = item;
        } else {
            var cube = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
            ((BlockDisplayAccess) cube).veinminer$setBlockState(state);
            d = cube;
        }
        d.addTag(TAG);
        // The entity stands in the shifted cell; the translation below subtracts n again so the
        // model renders back on the block.
        d.moveTo(block.getX() + n[0], block.getY() + n[1], block.getZ() + n[2]);
        // Scale 1.006 with a -0.003 shift overhangs the block by 0.003 on each side, from x-0.003
        // to x+1.003, so the stand encloses the real block.
        double s = 1.006;
        // Block transformations grow from the corner, item transformations from the centre,
        // so item stands are shifted by half their scale on every axis.
        double p = d instanceof Display.ItemDisplay ? s / 2 : 0;
        ((DisplayAccess) d).veinminer$setTransformation(of(
                -n[0] - 0.003 + p, -n[1] - 0.003 + p, -n[2] - 0.003 + p,
                NONE, s, s, s));
        ((DisplayAccess) d).veinminer$setBrightnessOverride(light);
        ((DisplayAccess) d).veinminer$setGlowColorOverride(StandKeys.mark(n));
        level.addFreshEntity(d);
        // Registered even when owner is null; such entries are dropped only by kill(), clear(), or
        // sweep() once they are removed.
        LIVE.put(d, owner);
        return d;
    }

    /**
     * Interpolates a stand towards key frame {@code k}: horizontal and vertical scale are tuned
     * separately, and the translation keeps the stand anchored at offset {@code n}.
     */
    static void key(Display d, int[] n, StandKeys.Key k, double toughness) {
        // Both scales pass through StandKeys.tuned with the block's toughness, so tougher blocks
        // get different key frames.
        double sxz = StandKeys.tuned(k.scaleXz(), toughness);
        double sy = StandKeys.tuned(k.scaleY(), toughness);
        // Item displays grow from their centre — offset by half the scale.
        float cx = d instanceof Display.ItemDisplay ? (float) sxz / 2 : 0;
        float cy = d instanceof Display.ItemDisplay ? (float) sy / 2 : 0;
        pose(d,
                new Vector3f(StandKeys.translation((float) sxz, n[0]) + cx, StandKeys.translation((float) sy, n[1]) + cy, StandKeys.translation((float) sxz, n[2]) + cx),
                NONE, new Vector3f((float) sxz, (float) sy, (float) sxz), k.duration());
    }

    static Display.ItemDisplay ghost(Chain owner, ServerLevel level, ItemStack stack, Vec3 at, Vec3 from, Brightness light) {
        var d = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        d.addTag(TAG);
        d.addTag(GHOST_TAG);
        // The entity is placed at the target; the translation 'from' is relative to it.
        d.moveTo(at.x, at.y, at.z);
        ((ItemDisplayAccess) d).veinminer$setItemStack(stack);
        ((ItemDisplayAccess) d).veinminer$setItemTransform(ItemDisplayContext.GROUND);
        ((DisplayAccess) d).veinminer$setTeleportDuration(1);
        ((DisplayAccess) d).veinminer$setTransformation(of(from.x, from.y, from.z, NONE, 0, 0, 0));
        ((DisplayAccess) d).veinminer$setBrightnessOverride(light);
        level.addFreshEntity(d);
        LIVE.put(d, owner);
        return d;
    }

    // ---- transformation plumbing ---------------------------------------------

    static void pose(Display d, Vector3f translation, Quaternionf left, Vector3f scale, int ticks) {
        DisplayAccess a = (DisplayAccess) d;
        // The right rotation is always the identity; only the left rotation varies.
        a.veinminer$setTransformation(new Transformation(translation, left, scale, NONE));
        a.veinminer$setInterpolationDuration(ticks);
        // A delay of 0 makes the interpolation start at once instead of after a wait.
        a.veinminer$setInterpolationDelay(0);
    }

    static void pose(Display d, double tx, double ty, double tz, Quaternionf left, double sx, double sy, double sz, int ticks) {
        pose(d, new Vector3f((float) tx, (float) ty, (float) tz), left, new Vector3f((float) sx, (float) sy, (float) sz), ticks);
    }

    static Transformation of(double x, double y, double z, Quaternionf left, double sx, double sy, double sz) {
        return new Transformation(new Vector3f((float) x, (float) y, (float) z), left,
                new Vector3f((float) sx, (float) sy, (float) sz), NONE);
    }

    /** Forgets a display and discards it if it is still in the world. */
    static void kill(Display d) {
        // Removed from LIVE first, so a display already gone from the world is still forgotten;
        // discard() runs only for one still present.
        LIVE.remove(d);
        if (!d.isRemoved()) d.discard();
    }

    /**
     * Forgets displays that were already removed and discards those whose owning chain has
     * finished. Displays without an owner are left alone.
     */
    public static void sweep() {
        // The quick exit avoids allocating the kill list on ticks with nothing tracked.
        if (LIVE.isEmpty()) return;
        List<Display> kill = new ArrayList<>();
        var it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getKey().isRemoved()) it.remove();       // already gone — forgetting is all that's owed
            else if (e.getValue() != null && e.getValue().finished()) kill.add(e.getKey());
        }
        for (Display d : kill) kill(d);                    // kill() mutates LIVE, so collect first
    }

    /** Discards every tracked display. */
    public static void clear() {
        // Iterates over a copy because kill() removes from LIVE.
        for (Display d : List.copyOf(LIVE.keySet())) kill(d);
    }
}
