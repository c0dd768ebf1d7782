/*
 * Connects the mod to Forge. The constructor initializes the shared core with this object as its
 * Platform and registers client setup on clients. It also adds self-test content when asked and
 * subscribes listeners that forward server lifecycle, reload, player, tick, tag and command events
 * to Hooks. Break listeners are added only if BreakGuard or BreakTakeover report wanted when the
 * constructor runs. The other methods answer Platform queries through Forge's mod list, config
 * path and event bus.
 */
package io.github.evmefen.veinminer.platform.forge;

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
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge mod entrypoint: bootstraps {@link Veinminer} and forwards the
 * lifecycle events the platform-agnostic {@link Hooks} needs.
 */
@Mod("veinminer")
public final class ForgeEntry implements Platform {
    public ForgeEntry(FMLJavaModLoadingContext context) {
        // Init runs before any listener is registered, so the core already has its Platform when
        // the first event fires.
        Veinminer.init(this);

        if (FMLEnvironment.dist.isClient()) {
            ForgeClient.register(context);
        }

        // self-test content, registered only when TestBlocks asks for it
        RegisterEvent.getBus(context.getModBusGroup()).addListener(e -> {
            // The check runs when each registry event fires, not at construction. If it fails, no
            // block, item or block entity type is registered.
            if (!TestBlocks.wanted()) return;
            e.register(Registries.BLOCK,
                    h -> TestBlocks.registerBlocks((key, block) -> h.register(key.identifier(), block)));
            e.register(Registries.ITEM,
                    h -> TestBlocks.registerItems((key, item) -> h.register(key.identifier(), item)));
            e.register(Registries.BLOCK_ENTITY_TYPE,
                    h -> TestBlocks.registerEntityTypes((key, type) -> h.register(key.identifier(), type)));
        });

        AddReloadListenerEvent.BUS.addListener(e -> e.addListener(GroupData.listener()));
        ServerStartedEvent.BUS.addListener(e -> Hooks.serverStarted(e.getServer()));
        ServerStoppingEvent.BUS.addListener(e -> Hooks.serverStopping(e.getServer()));
        ServerStoppedEvent.BUS.addListener(e -> Hooks.serverStopped(e.getServer()));
        OnDatapackSyncEvent.BUS.addListener(e -> {
            // A null player means the sync targets all players at once. Syncs for a single player
            // are ignored here.
            if (e.getPlayer() == null) Hooks.dataReloadedSoon();
        });
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            // The pattern match skips any entity that is not a ServerPlayer and binds the ones
            // that are.
            if (e.getEntity() instanceof ServerPlayer sp) {
                Hooks.join(sp.level().getServer(), sp);
            }
        });
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> Hooks.serverTickEnd(e.server()));
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer sp) Hooks.leave(sp);
        });

        // returning true from a break listener cancels the break
        if (BreakGuard.wanted()) {
            BlockEvent.BreakEvent.BUS.addListener(e -> {
                if (!(e.getLevel() instanceof ServerLevel level)) return false;
                // When the guard refuses the position, the break is blocked twice over: the result
                // is set to DENY and the listener returns true.
                if (!BreakGuard.allows(level, e.getPos())) {
                    e.setResult(Result.DENY);
                    return true;
                }
                return false;
            });
        }

        if (BreakTakeover.wanted()) {
            BlockEvent.BreakEvent.BUS.addListener(e -> {
                if (!(e.getLevel() instanceof ServerLevel level)) return false;
                if (!(e.getPlayer() instanceof ServerPlayer player)) return false;
                // A true result from take means BreakTakeover handled the break itself, so the
                // normal break is blocked in the same two ways.
                if (BreakTakeover.take(level, player, e.getPos())) {
                    e.setResult(Result.DENY);
                    return true;
                }
                return false;
            });
        }

        TagsUpdatedEvent.BUS.addListener(e -> Hooks.tagsReloaded());
        RegisterCommandsEvent.BUS.addListener(e -> Hooks.commands(e.getDispatcher()));
    }

    @Override
    public String loader() {
        return "forge";
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.isLoaded(modId);
    }

    @Override
    public String modVersion(String modId) {
        // Returns null when no mod container exists for modId.
        return ModList.getModContainerById(modId)
                .map(m -> m.getModInfo().getVersion().toString())
                .orElse(null);
    }

    @Override
    public boolean isFakePlayer(ServerPlayer player) {
        // No player is ever reported as fake on this loader.
        return false;
    }

    @Override
    public boolean mayBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // A synthetic break event is posted so that every BreakEvent listener on the bus can veto
        // the break, including the two registered above.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player, Result.DEFAULT);
        // The non-short-circuit | evaluates both operands. A cancelled post, or a result of DENY,
        // makes mayBreak return false. For example, a guard refusal sets DENY and returns true, so
        // this returns !(true | true), which is false.
        return !(BlockEvent.BreakEvent.BUS.post(event) | event.getResult().isDenied());
    }
}
