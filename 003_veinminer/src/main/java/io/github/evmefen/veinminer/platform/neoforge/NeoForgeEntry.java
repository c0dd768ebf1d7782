/*
 * Connects the shared veinminer core to NeoForge. The constructor first passes this object to
 * Veinminer.init as the Platform. It then registers optional self-test content on the mod bus and
 * forwards server, player, data-reload and block-break events from the NeoForge game bus to Hooks
 * and to the BreakGuard and BreakTakeover checks. The Platform methods answer the core's questions
 * about the loader, config folder, installed mods and fake players. mayBreak posts a break event
 * so that any listener can veto a break.
 */
package io.github.evmefen.veinminer.platform.neoforge;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.platform.Platform;
import io.github.evmefen.veinminer.selftest.BreakGuard;
import io.github.evmefen.veinminer.selftest.BreakTakeover;
import io.github.evmefen.veinminer.selftest.TestBlocks;
import io.github.evmefen.veinminer.server.GroupData;
import io.github.evmefen.veinminer.server.Hooks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("veinminer")
public final class NeoForgeEntry implements Platform {
    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        // The core receives its Platform before any listener in this constructor is registered.
        Veinminer.init(this);
        // The dist check keeps client-side registration off dedicated servers.
        if (FMLEnvironment.dist.isClient()) NeoForgeClient.register(container);
        modBus.addListener((RegisterEvent e) -> {
            // Test blocks, items and block entity types are registered only when
            // TestBlocks.wanted() is true. Each registry gets its own callback, which turns the
            // resource key into its location.
            if (TestBlocks.wanted()) {
                e.register(Registries.BLOCK, h -> TestBlocks.registerBlocks((id, b) -> h.register(id.location(), b)));
                e.register(Registries.ITEM, h -> TestBlocks.registerItems((id, i) -> h.register(id.location(), i)));
                e.register(Registries.BLOCK_ENTITY_TYPE, h -> TestBlocks.registerEntityTypes(
                        (id, t) -> h.register(id.location(), t)));
            }
        });

        // Game events come from the NeoForge bus, not from the mod bus that is passed into the
        // constructor.
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((AddReloadListenerEvent e) -> e.addListener(GroupData.listener()));
        bus.addListener((ServerStartedEvent e) -> Hooks.serverStarted(e.getServer()));
        bus.addListener((ServerStoppingEvent e) -> Hooks.serverStopping(e.getServer()));
        bus.addListener((ServerStoppedEvent e) -> Hooks.serverStopped(e.getServer()));
        bus.addListener((OnDatapackSyncEvent e) -> {
            // A null player means the sync goes to all players, as after a reload. The per-player
            // sync sent on login is ignored here.
            if (e.getPlayer() == null) Hooks.dataReloadedSoon();
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Logins are forwarded only for server-side players; the logout handler below filters
            // the same way.
            if (e.getEntity() instanceof ServerPlayer p) Hooks.join(p.level().getServer(), p);
        });
        // Whether this listener exists is decided once, at construction.
        if (BreakGuard.wanted())
            bus.addListener((BlockEvent.BreakEvent e) -> {
                // Breaks are cancelled only on server levels where BreakGuard refuses the
                // position.
                if (e.getLevel() instanceof ServerLevel l && !BreakGuard.allows(l, e.getPos()))
                    e.setCanceled(true);
            });
        if (BreakTakeover.wanted())
            bus.addListener((BlockEvent.BreakEvent e) -> {
                // A true result from BreakTakeover.take cancels the normal break of the block.
                if (e.getLevel() instanceof ServerLevel l && e.getPlayer() instanceof ServerPlayer p
                        && BreakTakeover.take(l, p, e.getPos()))
                    e.setCanceled(true);
            });
        // The Post phase runs Hooks after the rest of the server tick.
        bus.addListener((ServerTickEvent.Post e) -> Hooks.serverTickEnd(e.getServer()));
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Hooks.leave(p);
        });
        bus.addListener((TagsUpdatedEvent e) -> Hooks.tagsReloaded());
        bus.addListener((RegisterCommandsEvent e) -> Hooks.commands(e.getDispatcher()));
    }

    @Override
    public String loader() {
        return "neoforge";
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isModLoaded(String modid) {
        return ModList.get().isLoaded(modid);
    }

    @Override
    public String modVersion(String modid) {
        // Returns null, not an empty Optional, when no mod with that id is loaded.
        return ModList.get().getModContainerById(modid)
                .map(m -> m.getModInfo().getVersion().toString())
                .orElse(null);
    }

    @Override
    public boolean isFakePlayer(ServerPlayer player) {
        return player instanceof FakePlayer;
    }

    @Override
    public ServerPlayer testFakePlayer(ServerLevel level) {
        // Returns the level's shared fake player from the NeoForge factory.
        return FakePlayerFactory.getMinecraft(level);
    }

    @Override
    public boolean mayBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // The synthetic BreakEvent also reaches the break listeners registered above. The result
        // is true unless some listener cancels the event.
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }
}
