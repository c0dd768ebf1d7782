/*
 * Wires the mod into Fabric and acts as its Platform. onInitialize passes itself to
 * Veinminer.init, registers test blocks only when they are wanted, and then routes server
 * lifecycle, connection, tick, tag reload, command and block-break events to Hooks. A BEFORE
 * listener in its own early phase records the position and a Chain mark for blocks that have a
 * group. If that break is later cancelled but Vein.cleared accepts the block's old and current
 * state, the CANCELED listener passes the mark on to Hooks.blockBroken. The Platform methods
 * answer from FabricLoader and from Fabric's event and fake-player APIs.
 */
package io.github.evmefen.veinminer.platform.fabric;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.platform.Platform;
import io.github.evmefen.veinminer.selftest.BreakGuard;
import io.github.evmefen.veinminer.selftest.BreakTakeover;
import io.github.evmefen.veinminer.selftest.TestBlocks;
import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.GroupData;
import io.github.evmefen.veinminer.server.Groups;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Vein;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricEntry implements ModInitializer, Platform {
    // Chain mark taken before a grouped block's break, used if that break is later cancelled
    private BlockPos markPos;
    /**
     * Each grouped break overwrites both fields, so only the most recent mark is kept; it is used
     * only when a cancelled break is at markPos.
     */
    private int mark;

    @Override
    public void onInitialize() {
        Veinminer.init(this);
        if (TestBlocks.wanted()) {
            TestBlocks.register();
        }

        // Group data is loaded from server data packs under GroupData.ID.
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(GroupData.ID, GroupData.listener());

        ServerLifecycleEvents.SERVER_STARTED.register(Hooks::serverStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(Hooks::serverStopping);
        ServerLifecycleEvents.SERVER_STOPPED.register(Hooks::serverStopped);
        // The reload's resources are dropped; Hooks gets only the server and whether the reload
        // succeeded.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> Hooks.dataReloaded(server, success));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> Hooks.join(server, handler.getPlayer()));
        ServerTickEvents.END_SERVER_TICK.register(Hooks::serverTickEnd);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> Hooks.leave(handler.getPlayer()));
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> Hooks.tagsReloaded());

        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            // Only breaks by a server player in a server level reach Hooks; anything else is
            // ignored.
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
                Hooks.blockBroken(sl, sp, pos, state, be);
            }
        });
        // Runs ahead of the default phase, so the mark is taken before other listeners decide
        Identifier first = Identifier.fromNamespaceAndPath("veinminer", "mark");
        // The veinminer:mark phase runs before the default phase, which is where the guard and
        // takeover listeners below are registered.
        PlayerBlockBreakEvents.BEFORE.addPhaseOrdering(first, Event.DEFAULT_PHASE);
        PlayerBlockBreakEvents.BEFORE.register(first, (level, player, pos, state, be) -> {
            // No mark is taken for blocks without a group, and markPos and mark keep their earlier
            // values.
            if (level instanceof ServerLevel sl && Groups.of(state.getBlock()) != null) {
                // immutable() is used so the stored position cannot change if the caller's
                // BlockPos is mutable.
                markPos = pos.immutable();
                mark = Chain.mark(sl);
            }
            // This listener only records state and never vetoes a break.
            return true;
        });
        PlayerBlockBreakEvents.CANCELED.register((level, player, pos, state, be) -> {
            if (level instanceof ServerLevel sl
                    && player instanceof ServerPlayer sp
                    && Vein.cleared(state, level.getBlockState(pos))) {
                // Passes -1 instead of the mark when the cancelled position is not the last one
                // marked.
                Hooks.blockBroken(sl, sp, pos, state, be, pos.equals(markPos) ? mark : -1);
            }
        });

        if (BreakGuard.wanted()) {
            // self-test stand-in for a claim mod
            PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> BreakGuard.allows(level, pos));
        }

        if (BreakTakeover.wanted()) {
            // self-test only
            PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) ->
                    !(level instanceof ServerLevel sl && player instanceof ServerPlayer sp && BreakTakeover.take(sl, sp, pos)));
        }

        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> Hooks.commands(dispatcher));

        // Client registration lives in FabricClientEntry, a ClientModInitializer
    }

    @Override
    public String loader() {
        // Quilt also loads Fabric mods, so the presence of quilt_loader is what tells the two
        // apart.
        return FabricLoader.getInstance().isModLoaded("quilt_loader") ? "quilt" : "fabric";
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    @Override
    public String modVersion(String id) {
        // Returns null when no mod with this id is loaded; otherwise returns the friendly version
        // string from its metadata.
        return FabricLoader.getInstance().getModContainer(id)
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    @Override
    public boolean isFakePlayer(ServerPlayer player) {
        return player instanceof FakePlayer;
    }

    @Override
    public ServerPlayer testFakePlayer(ServerLevel level) {
        return FakePlayer.get(level);
    }

    @Override
    public boolean mayBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // Invokes the whole BEFORE event, so for a grouped block the mark listener also runs here
        // and overwrites markPos and mark, and the guard and takeover listeners run when they are
        // registered.
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.getBlockEntity(pos));
    }

}
