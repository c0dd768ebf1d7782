/*
 * Shadows bridges the main pass and the shader mod's shadow pass. add copies each main-pass copy's
 * pose and snapshots the main camera's position into the list for the current frame. replay takes
 * that list, rebuilds each pose relative to the shadow camera, and draws a new shadow-flagged Copy
 * through Engine. Only one frame is ever kept: each replay consumes what was added since the last
 * one.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.blocklook.compat.Iris;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// copies in the shader mod's shadow pass: each main-pass copy is recorded with its pose and the
// camera it was drawn from, and the shadow pass, which runs before the next main pass, draws
// them again from its own camera.
public final class Shadows {
    private record Seen(Copy copy, Matrix4f pose, Vec3 camera) {}

    private static List<Seen> frame = new ArrayList<>();

    private Shadows() {}

    /** Records a copy for the next shadow pass; only while a shader pack draws one. */
    public static void add(Copy c, Matrix4f pose) {
        // With no shader pack there is no shadow pass, so nothing is recorded and the list never
        // grows.
        if (!Iris.packInUse()) return;
        // The matrix is copied because the caller's pose keeps changing after this call, while the
        // record must hold the pose as drawn.
        frame.add(new Seen(c, new Matrix4f(pose), Minecraft.getInstance().gameRenderer.mainCamera().position()));
    }

    /** Draws the copies recorded since the last replay into the shadow pass, then forgets them. */
    public static void replay(PoseStack ps, double camX, double camY, double camZ, LookPass pass) {
        List<Seen> last = frame;
        // The list is swapped out before the loop, so anything added while replaying lands in the
        // next frame's list, not the one being iterated.
        frame = new ArrayList<>();
        for (Seen s : last) {
            PoseStack pose = new PoseStack();
            // Starting from the shadow pass's own pose keeps its view and projection, which the
            // recorded main-pass pose lacks.
            pose.last().set(ps.last());
            // main-pass camera space to world, then to the shadow camera's space.
            pose.last().pose()
                    .translate((float) (s.camera().x - camX), (float) (s.camera().y - camY), (float) (s.camera().z - camZ))
                    .mul(s.pose());
            // A new Copy is made rather than reusing the recorded one, since the recorded one has
            // already been drawn and tagged in the main pass.
            Copy shadow = new Copy(s.copy().home, s.copy().state, s.copy().level);
            shadow.shadow = true;
            Engine.draw(shadow, pose, pass);
        }
    }
}
