// Stand-in for Minecraft's ClientPacketListener: the player's link to the integrated server; a
// command typed in chat runs there as the player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final IntegratedServer server;
    private final ServerPlayer player;

    public ClientPacketListener(IntegratedServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }
}
