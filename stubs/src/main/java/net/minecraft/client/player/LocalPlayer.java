// Stand-in for Minecraft's LocalPlayer: the client's own player, mirroring its server player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final ServerPlayer player;

    public LocalPlayer(ClientPacketListener connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public ItemStack getMainHandItem() {
        return player.getMainHandItem();
    }

    /** What the player's look ray hits within reach. */
    public HitResult pick(double reach) {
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
