/*
 * Publishes version metadata in command storage and lets datapack function tags react to loads and
 * veto vein mining. load rewrites the version fields, replaces the requires list with an empty
 * one, then runs the loaded tag if it has functions. reloadSoon only sets a flag, so that load
 * runs on the next tick call. cancelled asks Java listeners first, then the cancel tag, and on a
 * veto may show the requires list as an action bar hint.
 */
package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.api.VeinminerEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class Api {
    /**
     * Storage key shared by load, which writes the version fields, and hint, which reads the
     * requires list.
     */
    static final Identifier META = Identifier.fromNamespaceAndPath("veinminer", "meta");
    static final Identifier CANCEL = Identifier.fromNamespaceAndPath("veinminer", "api/cancel");
    static final Identifier LOADED = Identifier.fromNamespaceAndPath("veinminer", "api/loaded");
    public static final String VERSION = "2.0.0";
    public static final int VERSION_ID = 20000;

    private static boolean reloadPending;
    private static volatile int loadedRuns;
    private static volatile int cancelRuns;
    private static volatile int hintRuns;

    /**
     * Player UUID mapped to the server tick count at that player's last hint.
     */
    private static final Map<UUID, Integer> HINTED = new HashMap<>();

    private Api() {
    }

    public static Identifier metaId() {
        return META;
    }

    public static int loadedRuns() {
        return loadedRuns;
    }

    public static int cancelRuns() {
        return cancelRuns;
    }

    public static int hintRuns() {
        return hintRuns;
    }

    static void load(MinecraftServer server) {
        // Copying the stored compound keeps any keys other than the three written here; the copy
        // replaces the stored compound below.
        CompoundTag meta = server.getCommandStorage().get(META).copy();
        meta.putString("version", VERSION);
        meta.putInt("version_id", VERSION_ID);
        meta.put("requires", new ListTag());
        server.getCommandStorage().set(META, meta);
        // Returning on an empty tag means loadedRuns counts only loads that actually run the tag.
        if (server.getFunctions().getTag(LOADED).isEmpty()) return;
        loadedRuns++;
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                "function #" + LOADED);
    }

    static void reloadSoon() {
        reloadPending = true;
    }

    static void tick(MinecraftServer server) {
        if (!reloadPending) return;
        // Clearing the flag before loading means several reloadSoon calls before one tick cause a
        // single load.
        reloadPending = false;
        load(server);
    }

    static boolean cancelled(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, String group) {
        for (VeinminerEvents.BeforeVein listener : VeinminerEvents.BEFORE_VEIN.listeners()) {
            // The first listener returning true decides; later listeners and the function tag are
            // not asked.
            if (listener.veto(level, player, pos, state, group)) return true;
        }
        MinecraftServer server = level.getServer();
        if (server.getFunctions().getTag(CANCEL).isEmpty()) return false;
        cancelRuns++;
        // A one-element array lets the callback lambda record the result.
        boolean[] cancelled = {false};
        // Runs the cancel function tag as the player at the mined block; any successful result cancels.
        CommandSourceStack source = player.createCommandSourceStack()
                .withLevel(level)
                .withPosition(Vec3.atCenterOf(pos))
                .withRotation(new Vec2(player.getXRot(), player.getYRot()))
                .withPermission(LevelBasedPermissionSet.GAMEMASTER)
                .withSuppressedOutput()
                .withCallback((ok, result) -> {
                    if (ok) cancelled[0] = true;
                });
        server.getCommands().performPrefixedCommand(source,
                "execute if function #" + CANCEL + " run return 1");
        if (cancelled[0]) hint(server, player, source);
        return cancelled[0];
    }

    private static void hint(MinecraftServer server, ServerPlayer player, CommandSourceStack source) {
        // Nothing is shown unless requires is a list with entries; a missing, non-list or empty
        // value returns here.
        if (!(server.getCommandStorage().get(META).get("requires") instanceof ListTag requires)
                || requires.isEmpty()) return;
        int now = server.getTickCount();
        Integer last = HINTED.get(player.getUUID());
        // Show the hint at most once every 1200 ticks per player.
        if (last != null && now - last >= 0 && now - last < 1200) return;
        HINTED.put(player.getUUID(), now);
        // Reuses the cancel source, so @s is the player, and hintRuns counts only successful title
        // commands.
        server.getCommands().performPrefixedCommand(source.withCallback((ok, out) -> {
            if (ok) hintRuns++;
        }),
                "title @s actionbar {\"nbt\":\"requires\",\"storage\":\"" + META + "\",\"interpret\":true}");
    }
}
