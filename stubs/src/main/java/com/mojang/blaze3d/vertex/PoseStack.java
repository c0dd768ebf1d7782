// Stand-in for blaze3d's PoseStack: a stack of model matrices, the top one (last) moved by
// translate and read by whoever draws.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public Pose last() {
        return poses.peek();
    }

    /**
     * Holds only the model matrix; the real Pose also carries a normal matrix.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }

        public void set(Pose other) {
            pose.set(other.pose);
        }
    }
}
