package io.github.evmefen.veinminer.server;

import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * How the server speaks to a player; a tap, if set, sees every line as well.
 */
public final class Say {

    /** If set, receives a copy of every line sent through {@link #chat}. */
    public static volatile BiConsumer<ServerPlayer, Component> tap = null;

    private Say() {
    }

    static void chat(ServerPlayer player, Component text) {
        // The volatile field is read once, so a tap cleared in between is never called as null.
        // The tap sees each line before the player does.
        BiConsumer<ServerPlayer, Component> t = tap;
        if (t != null) t.accept(player, text);
        player.sendSystemMessage(text);
    }
}
