// Stand-in for Minecraft's LocalPlayer: the client's own player, mirroring its server player; where it
// looks (the view's rotation) is the client's own.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final ServerPlayer player;
    /** The rotation of the previous frame, eased from. */
    public float yRotO;
    public float xRotO;
    private float yRot;
    private float xRot;
    private float yHeadRot;

    public LocalPlayer(ClientPacketListener connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public boolean isAlive() {
        return player.isAlive();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return player.hasEffect(effect);
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public ItemStack getMainHandItem() {
        return player.getMainHandItem();
    }

    /** What the player's look ray hits within reach. */
    public HitResult pick(double reach) {
        // This casts from the server player's eyes and rotation, not from the rotation set here,
        // which nothing in this class reads; the game's player picks along its own view.
        return player.pick(reach, 0f, false);
    }

    public double getX() {
        return player.getX();
    }

    public double getEyeY() {
        return player.getEyeY();
    }

    public double getZ() {
        return player.getZ();
    }
}
