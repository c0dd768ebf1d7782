// Stand-in for Minecraft's Camera: where the frame is seen from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    /**
     * Public here, whereas in the game the camera sets its own position each frame from the entity
     * it follows.
     */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
