package io.github.evmefen.veinminer.server;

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

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8104;
import net.minecraft.class_811;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side display entities for the animation: the shells standing in for blocks and the item-drop ghosts, each
 * tracked against its owning chain.
 */
public final class Fx {

    /**
     * Every display spawned here carries this tag, and ours() recognises displays only by it.
     */
    public static final String TAG = "veinminer.fx";
    /** Tagged on the ghosts in addition to {@link #TAG}. */
    public static final String GHOST_TAG = "veinminer.ghost";

    /** Live displays, each mapped to its owning chain, or to {@code null} when it has none. */
    private static final Map<class_8113, Chain> LIVE = new IdentityHashMap<>();

    /**
     * Identity rotation shared by every transform built here; nothing in this class modifies it.
     */
    private static final Quaternionf NONE = new Quaternionf();

    private Fx() {}

    /** Whether {@code entity} is one of this mod's displays. */
    public static boolean ours(class_1297 entity) {
        // The type check comes first, so entities of other kinds are never matched by a stray tag.
        return entity instanceof class_8113 && entity.method_5752().contains(TAG);
    }

    /** Live displays. A copy, so killing during the walk is safe. */
    public static Collection<class_8113> live() {
        // A copy, because kill removes entries from LIVE and would break a walk over the live key
        // set.
        return List.copyOf(LIVE.keySet());
    }

    public static int liveCount() {
        return LIVE.size();
    }

    /** Spawn one display for {@code state} at {@code block} moved by {@code offset}, its transform pushed back by the
     *  offset so it still covers the block. Blocks that {@link #glows glow} show as their item. */
    static class_8113 stand(Chain owner, class_3218 level, class_2680 state, class_2338 block, int[] offset, class_8104 light) {
        class_8113 shell;
        if (glows(state)) {
            class_8113.class_8122 item = new class_8113.class_8122(class_1299.field_42456, level);
            ((ItemDisplayAccess) item).veinminer$setItemStack(new class_1799(state.method_26204().method_8389()));
            ((ItemDisplayAccess) item).veinminer$setItemTransform(class_811.field_4315);
            shell = item;
        } else {
            class_8113.class_8115 blockDisplay = new class_8113.class_8115(class_1299.field_42460, level);
            ((BlockDisplayAccess) blockDisplay).veinminer$setBlockState(state);
            shell = blockDisplay;
        }
        shell.method_5780(TAG);
        // The entity sits on the block moved by offset; the transformation below subtracts the
        // offset so the rendering lands back on the block.
        shell.method_24203(block.method_10263() + offset[0], block.method_10264() + offset[1], block.method_10260() + offset[2]);
        // A touch larger than a full block; item displays render centred, so they are shifted by half the scale.
        double scale = 1.006;
        // Worked numbers: a block display gets translation -0.003 and spans -0.003 to 1.003. An
        // item display adds 0.503, giving a translation of 0.5 minus the offset, which is the
        // block's centre.
        double center = shell instanceof class_8113.class_8122 ? scale / 2.0 : 0.0;
        ((DisplayAccess) shell).veinminer$setTransformation(of(-offset[0] - 0.003 + center, -offset[1] - 0.003 + center,
                -offset[2] - 0.003 + center, NONE, scale, scale, scale));
        ((DisplayAccess) shell).veinminer$setBrightnessOverride(light);
        ((DisplayAccess) shell).veinminer$setGlowColorOverride(StandKeys.mark(offset));
        // The shell is spawned before it is tracked, so LIVE only holds displays that were added
        // to the level.
        level.method_8649(shell);
        LIVE.put(shell, owner);
        return shell;
    }

    /** One full cube at rest, with no owning chain. */
    public static class_8113 still(class_3218 level, class_2680 state, class_2338 block) {
        // A null owner means sweep never kills this display; only kill, clear or its own removal
        // ends it.
        return stand(null, level, state, block, new int[]{ 0, 0, 0 }, lightAround(level, block));
    }

    /** Whether the block is shown as its item rather than its block state: ores, ancient debris and gilded blackstone,
     *  never a block without an item. */
    static boolean glows(class_2680 state) {
        // Blocks without an item map to air and stay block displays.
        if (state.method_26204().method_8389() == class_1802.field_8162) {
            return false;
        }
        // Only the registry path is checked, so an "_ore" block from any namespace is shown as an
        // item.
        String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        return path.endsWith("_ore") || path.equals("ancient_debris") || path.equals("gilded_blackstone");
    }

    /** The brightest block and sky light among the loaded positions around {@code block}. */
    static class_8104 lightAround(class_3218 level, class_2338 block) {
        int blockLight = 0;
        int skyLight = 0;
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (String key : StandKeys.ORDER) {
            int[] off = StandKeys.offset(key);
            pos.method_10103(block.method_10263() + off[0], block.method_10264() + off[1], block.method_10260() + off[2]);
            // Positions outside the build height or in unloaded chunks are skipped. If all are
            // skipped, the light is 0 block and 0 sky.
            if (!level.method_31606(pos) && level.method_22340(pos)) {
                blockLight = Math.max(blockLight, level.method_8314(class_1944.field_9282, pos));
                skyLight = Math.max(skyLight, level.method_8314(class_1944.field_9284, pos));
            }
        }
        return new class_8104(blockLight, skyLight);
    }

    static void setLight(class_8113 display, class_8104 light) {
        ((DisplayAccess) display).veinminer$setBrightnessOverride(light);
    }

    /** Pose {@code display} for one animation key, its scale tuned by {@code squash}. */
    static void key(class_8113 display, int[] offset, StandKeys.Key key, double squash) {
        double sxz = StandKeys.tuned(key.scaleXz(), squash);
        double sy = StandKeys.tuned(key.scaleY(), squash);
        // Item displays render centred, so they are shifted by half their scale.
        float cx = display instanceof class_8113.class_8122 ? (float) sxz / 2 : 0;
        float cy = display instanceof class_8113.class_8122 ? (float) sy / 2 : 0;
        pose(display, new Vector3f(StandKeys.translation((float) sxz, offset[0]) + cx, StandKeys.translation((float) sy, offset[1]) + cy,
                StandKeys.translation((float) sxz, offset[2]) + cx), NONE, new Vector3f((float) sxz, (float) sy, (float) sxz), key.duration());
    }

    // --- the drop ghost ------------------------------------------------------------------------------------------------

    /** One flying item stack, placed at {@code at} with its transform starting at {@code from} and zero scale. */
    static class_8113.class_8122 ghost(Chain owner, class_3218 level, class_1799 stack, class_243 at, class_243 from,
            class_8104 light) {
        class_8113.class_8122 display = new class_8113.class_8122(class_1299.field_42456, level);
        display.method_5780(TAG);
        display.method_5780(GHOST_TAG);
        display.method_24203(at.field_1352, at.field_1351, at.field_1350);
        ((ItemDisplayAccess) display).veinminer$setItemStack(stack);
        ((ItemDisplayAccess) display).veinminer$setItemTransform(class_811.field_4318);
        DisplayAccess access = (DisplayAccess) display;
        // Position changes are interpolated over one tick instead of jumping.
        access.veinminer$setTeleportDuration(1);
        // Zero scale keeps the ghost invisible until the first pose grows it.
        access.veinminer$setTransformation(of(from.field_1352, from.field_1351, from.field_1350, NONE, 0, 0, 0));
        access.veinminer$setBrightnessOverride(light);
        level.method_8649(display);
        // Tracked like the shells, so a finished owner gets the ghost swept.
        LIVE.put(display, owner);
        return display;
    }

    /** Set the transformation and interpolate to it over {@code ticks}, starting now. */
    static void pose(class_8113 display, Vector3f translation, Quaternionf left, Vector3f scale, int ticks) {
        DisplayAccess access = (DisplayAccess) display;
        access.veinminer$setTransformation(new class_4590(translation, left, scale, NONE));
        access.veinminer$setInterpolationDuration(ticks);
        // A delay of 0 starts the interpolation on the tick the change is sent.
        access.veinminer$setInterpolationDelay(0);
    }

    static void pose(class_8113 display, double tx, double ty, double tz, Quaternionf left, double sx, double sy,
            double sz, int ticks) {
        pose(display, new Vector3f((float) tx, (float) ty, (float) tz), left,
                new Vector3f((float) sx, (float) sy, (float) sz), ticks);
    }

    /**
     * Builds a transform without touching interpolation; used when a display is spawned.
     */
    static class_4590 of(double x, double y, double z, Quaternionf left, double sx, double sy, double sz) {
        return new class_4590(new Vector3f((float) x, (float) y, (float) z), left, new Vector3f((float) sx, (float) sy,
                (float) sz), NONE);
    }

    /** Despawn one display and drop it from {@link #LIVE}. */
    static void kill(class_8113 display) {
        // Dropped from LIVE even when the entity was already removed elsewhere.
        LIVE.remove(display);
        if (!display.method_31481()) {
            display.method_31472();
        }
    }

    /** Forget displays that are already removed and kill those whose chain has finished. */
    public static void sweep() {
        if (LIVE.isEmpty()) {
            return;
        }
        // Kills are collected and run after the walk, because kill removes from LIVE outside the
        // iterator.
        List<class_8113> kill = new ArrayList<>();
        Iterator<Map.Entry<class_8113, Chain>> it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_8113, Chain> entry = it.next();
            // Removed by something else: only forget it.
            if (entry.getKey().method_31481()) {
                it.remove();
            } else if (entry.getValue() != null && entry.getValue().finished()) {
                // Displays with a null owner are never killed here.
                kill.add(entry.getKey());
            }
        }
        for (class_8113 display : kill) {
            kill(display);
        }
    }

    public static void clear() {
        // Copied first, since kill mutates LIVE.
        for (class_8113 display : List.copyOf(LIVE.keySet())) {
            kill(display);
        }
    }
}
