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
 * The display entities that animate a vein: block stands and flying item
 * ghosts. Every one is tagged and tracked until it is discarded.
 */
public final class Fx {
    /** Tag on every display this class spawns. */
    public static final String TAG = "veinminer.fx";

    /** Extra tag on the flying item ghosts. */
    public static final String GHOST_TAG = "veinminer.ghost";

    /**
     * Every live display with its owning chain (null for a stand without a
     * chain). Identity hashing: the key set is exactly the entity set.
     */
    private static final Map<Display, Chain> LIVE = new IdentityHashMap<>();

    /**
     * Identity rotation, shared as both left and right rotation. It is never mutated here.
     */
    private static final Quaternionf NONE = new Quaternionf();

    private Fx() {
    }

    /** True for displays spawned by this class. */
    public static boolean ours(Entity e) {
        // Checks the tag, not LIVE, so a tagged display that is no longer tracked still counts.
        return e instanceof Display && e.m_19880_().contains(TAG);
    }

    /** Snapshot of the live displays. */
    public static Collection<Display> live() {
        // Copied so callers can iterate while kill() and sweep() change LIVE.
        return List.copyOf(LIVE.keySet());
    }

    /** Live displays, stands and ghosts alike. */
    public static int liveCount() {
        return LIVE.size();
    }

    /**
     * Spawns one stand at the block shifted by {@code n}, drawn back over the
     * block itself.
     */
    static Display stand(Chain owner, ServerLevel level, BlockState state, BlockPos block, int[] n,
            Brightness light) {
        Display d;
        if (glows(state)) {
            Display.ItemDisplay i = new Display.ItemDisplay(EntityType.f_268643_, level);
            ((ItemDisplayAccess) i).veinminer$setItemStack(new ItemStack(state.m_60734_().m_5456_()));
            ((ItemDisplayAccess) i).veinminer$setItemTransform(ItemDisplayContext.NONE);
            d = i;
        } else {
            Display.BlockDisplay b = new Display.BlockDisplay(EntityType.f_268573_, level);
            ((BlockDisplayAccess) b).veinminer$setBlockState(state);
            d = b;
        }
        d.m_20049_(TAG);
        // The entity sits at block + n, and the translation below subtracts n so it draws over the
        // block itself. For n = {0, 1, 0}, the entity is one block up and shifted -1.003 in y.
        d.m_6027_(block.m_123341_() + n[0], block.m_123342_() + n[1], block.m_123343_() + n[2]);
        // A hair larger than a block and centred on it, so it covers the block.
        double s = 1.006;
        // Item displays render around their centre: shift them by half the scale.
        double c = d instanceof Display.ItemDisplay ? s / 2.0 : 0.0;
        ((DisplayAccess) d).veinminer$setTransformation(
                of(-n[0] - 0.003 + c, -n[1] - 0.003 + c, -n[2] - 0.003 + c, NONE, s, s, s));
        ((DisplayAccess) d).veinminer$setBrightnessOverride(light);
        ((DisplayAccess) d).veinminer$setGlowColorOverride(StandKeys.mark(n));
        // Tracked only after the entity has been added to the level.
        level.m_7967_(d);
        // An owner of null (from still()) is never killed by sweep(); only clear() or removal
        // elsewhere ends it.
        LIVE.put(d, owner);
        return d;
    }

    /** A stand resting on the block itself, without a chain. */
    public static Display still(ServerLevel level, BlockState state, BlockPos block) {
        return stand(null, level, state, block, new int[] { 0, 0, 0 }, lightAround(level, block));
    }

    /** Ores are shown as item displays, everything else as block displays. */
    static boolean glows(BlockState state) {
        // Blocks without an item cannot be shown as one.
        if (state.m_60734_().m_5456_() == Items.f_41852_) {
            return false;
        }
        var key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String path = key.m_135815_();
        // Only the path is compared, so a block from any namespace ending in "_ore" shows as an
        // item.
        if (path.endsWith("_ore") || path.equals("ancient_debris") || path.equals("gilded_blackstone")) {
            return true;
        }
        return false;
    }

    /**
     * The brightest block and sky light around a block; positions outside the
     * build height or in unloaded chunks are skipped.
     */
    static Brightness lightAround(ServerLevel level, BlockPos block) {
        int b = 0;
        int s = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (String c : StandKeys.ORDER) {
            int[] o = StandKeys.offset(c);
            p.m_122178_(block.m_123341_() + o[0], block.m_123342_() + o[1], block.m_123343_() + o[2]);
            // If every neighbour is skipped, the result is Brightness(0, 0).
            if (level.m_151570_(p) || !level.m_46805_(p)) {
                continue;
            }
            // Each layer takes its own maximum, so block and sky light may come from different
            // neighbours.
            b = Math.max(b, level.m_45517_(LightLayer.BLOCK, p));
            s = Math.max(s, level.m_45517_(LightLayer.SKY, p));
        }
        return new Brightness(b, s);
    }

    static void setLight(Display d, Brightness light) {
        ((DisplayAccess) d).veinminer$setBrightnessOverride(light);
    }

    /**
     * Moves a stand to the next key: the key's scale and translation,
     * interpolated over the key's duration.
     */
    static void key(Display d, int[] n, StandKeys.Key k, double squash) {
        double sxz = StandKeys.tuned(k.scaleXz(), squash);
        double sy = StandKeys.tuned(k.scaleY(), squash);
        // Item stands render from their centre: the same rule as the stand.
        float cx = d instanceof Display.ItemDisplay ? (float) sxz / 2f : 0f;
        float cy = d instanceof Display.ItemDisplay ? (float) sy / 2f : 0f;
        pose(d, new Vector3f(StandKeys.translation((float) sxz, n[0]) + cx, StandKeys.translation((float) sy, n[1]) + cy,
                StandKeys.translation((float) sxz, n[2]) + cx), NONE,
                new Vector3f((float) sxz, (float) sy, (float) sxz), k.duration());
    }

    /**
     * Spawns a flying item ghost at {@code at}, drawn offset by {@code from} and
     * at zero scale.
     */
    static Display.ItemDisplay ghost(Chain owner, ServerLevel level, ItemStack stack, Vec3 at, Vec3 from,
            Brightness light) {
        Display.ItemDisplay d = new Display.ItemDisplay(EntityType.f_268643_, level);
        d.m_20049_(Fx.TAG);
        d.m_20049_(Fx.GHOST_TAG);
        d.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        ((ItemDisplayAccess) d).veinminer$setItemStack(stack);
        ((ItemDisplayAccess) d).veinminer$setItemTransform(ItemDisplayContext.GROUND);
        DisplayAccess a = (DisplayAccess) d;
        // Zero scale hides the ghost until a later pose grows it; the translation draws it at the
        // from offset.
        a.veinminer$setTransformation(of(from.f_82479_, from.f_82480_, from.f_82481_, NONE, 0.0, 0.0, 0.0));
        a.veinminer$setBrightnessOverride(light);
        level.m_7967_(d);
        LIVE.put(d, owner);
        return d;
    }

    /** Sets the whole pose of a display and interpolates to it over {@code ticks}. */
    static void pose(Display d, Vector3f translation, Quaternionf left, Vector3f scale, int ticks) {
        DisplayAccess a = (DisplayAccess) d;
        a.veinminer$setTransformation(new Transformation(translation, left, scale, NONE));
        a.veinminer$setInterpolationDuration(ticks);
        // A delay of 0 starts the interpolation immediately.
        a.veinminer$setInterpolationDelay(0);
    }

    static void pose(Display d, double tx, double ty, double tz, Quaternionf left, double sx, double sy, double sz,
            int ticks) {
        pose(d, new Vector3f((float) tx, (float) ty, (float) tz), left,
                new Vector3f((float) sx, (float) sy, (float) sz), ticks);
    }

    /** A translation, rotation and scale without right rotation. */
    static Transformation of(double x, double y, double z, Quaternionf left, double sx, double sy, double sz) {
        return new Transformation(
                new Vector3f((float) x, (float) y, (float) z),
                left,
                new Vector3f((float) sx, (float) sy, (float) sz),
                NONE);
    }

    /** Discards one of our displays and stops tracking it. */
    static void kill(Display d) {
        // Untracked first, so even a display already removed elsewhere leaves LIVE.
        LIVE.remove(d);
        if (!d.m_213877_()) {
            d.m_146870_();
        }
    }

    /**
     * Forgets displays removed elsewhere and discards those whose chain has
     * finished.
     */
    public static void sweep() {
        if (LIVE.isEmpty()) {
            return;
        }
        // Collected first and killed after the loop, since kill() removes from LIVE and would
        // break this iterator.
        List<Display> kill = new ArrayList<>();
        var it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getKey().m_213877_()) {
                // Removed elsewhere: only forgotten, not discarded again.
                it.remove();
            } else if (e.getValue() != null && e.getValue().finished()) {
                kill.add(e.getKey());
            }
        }
        for (Display d : kill) {
            kill(d);
        }
    }

    /** Removes every spawned stand and ghost. */
    public static void clear() {
        // Copied because kill() removes from LIVE during the loop.
        for (Display d : List.copyOf(LIVE.keySet())) {
            kill(d);
        }
    }
}
