package io.github.evmefen.veinminer.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.blocklook.BlockLook;
import io.github.evmefen.blocklook.LookPass;
import io.github.evmefen.veinminer.core.StandKeys;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws stand-ins for blocks, and holds the real block at a stand-in's
 * home once it has arrived there.
 */
public final class Stand {
    private Stand() {}

    /**
     * The block a stand-in belongs to, found from its position and the
     * cell its mark encodes.
     */
    public static BlockPos home(double x, double y, double z, int mark) {
        // Rounded first, so a position slightly off still lands in its cell.
        int[] cell = StandKeys.cell(mark);
        // For example, x = 10.49 with cell x = 1 gives 10 - 1 + 0.5 = 9.5, which is block 9. The
        // 0.5 keeps the point off cell boundaries.
        return BlockPos.containing(Math.round(x) - cell[0] + 0.5,
                Math.round(y) - cell[1] + 0.5,
                Math.round(z) - cell[2] + 0.5);
    }

    /**
     * A stand-in has arrived: the real block now at its home is held, and
     * {@link BlockLook} is told to hold that place.
     */
    public static void arrived(double x, double y, double z, int mark) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !StandKeys.isMark(mark)) return;
        BlockPos home = home(x, y, z, mark);
        BlockState real = level.getBlockState(home);
        // Air is never held, so draw() falls back to the block it is given.
        if (real.isAir()) return;
        // Each home holds at most one state, and a later arrival replaces it.
        HELD.put(home.asLong(), real);
        BlockLook.hold(home);
    }

    // Real blocks held at stand-in homes, keyed by packed position.
    private static final Long2ObjectOpenHashMap<BlockState> HELD = new Long2ObjectOpenHashMap<>();

    private static Quaternionf viewToWorld() {
        return null;
    }

    /**
     * Draws a stand-in at its home, or nothing while it sits exactly over
     * the real block it holds.
     *
     * @return Whether it was drawn or stood down over the held block.
     */
    public static boolean draw(BlockState block, double x, double y, double z, int mark, boolean centred,
            PoseStack pose, SubmitNodeCollector collector, int outline) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;

        BlockPos home = home(x, y, z, mark);
        long key = home.asLong();

        BlockState real = HELD.get(key);
        // A held real block takes precedence over the block passed in.
        BlockState state = real != null ? real : block;
        if (state == null || state.isAir()) return false;

        pose.pushPose();
        if (centred) pose.translate(-0.5f, -0.5f, -0.5f);

        // The largest distance any corner of the unit cube lies from where
        // that corner would be at home.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        Matrix4f m = pose.last().pose();
        float moved = 0;
        Vector3f v = new Vector3f();
        for (int i = 0; i < 8; i++) {
            int cx = i & 1, cy = (i >> 1) & 1, cz = (i >> 2) & 1;
            m.transformPosition(cx, cy, cz, v);
            // The bits of i pick each of the 8 corners. Home is taken relative to the camera, like
            // the pose.
            double dx = v.x - (home.getX() + cx - cam.x);
            double dy = v.y - (home.getY() + cy - cam.y);
            double dz = v.z - (home.getZ() + cz - cam.z);
            moved = Math.max(moved, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }

        // Nothing moves, and the real block is there: stand down so that
        // terrain draws it, and draw nothing ourselves.
        if (moved < 0.001f && real != null && mc.level.getBlockState(home) == real) {
            pose.popPose();
            return true;
        }

        // The block has moved or changed, so the hold ends here. Only another arrived() holds this
        // place again.
        if (real != null) {
            HELD.remove(key);
            BlockLook.release(home);
        }

        // The measured displacement is passed on with the block.
        boolean drawn = BlockLook.draw(state, home, pose, LookPass.of(collector, outline), moved, 0);
        pose.popPose();
        return drawn;
    }
}
