package io.github.evmefen.veinminer.server;

import com.mojang.brigadier.CommandDispatcher;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Pure server logic behind the thin platform entrypoints. Both loaders forward their events
 * here.
 */
public final class Hooks {
    /** The {@code veinminer:tools} item tag. */
    public static final TagKey<Item> TOOLS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("veinminer", "tools"));

    /** A queued vein start: where the break happened, by whom, with which tool and mark. */
    private record Start(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                         String group, ItemStack tool, int mark) {}

    /**
     * Starts queued by breaks during the tick and run by drain at tick end; only touched from the
     * server thread.
     */
    private static final List<Start> PENDING = new ArrayList<>();
    /** Tick counter throttling the effects sweep. */
    private static int sweep;

    private Hooks() {
    }

    public static void serverStarted(MinecraftServer server) {
        // Tags and config are fresh now, so the tables are dropped before the report rebuilds
        // them.
        Groups.invalidate();
        Tools.invalidate();
        Groups.logReport();
        Migrate.start(server);
        Api.load(server);
        Conflicts.started();
    }

    public static void serverStopping(MinecraftServer server) {
        // Queued starts are dropped first so no new chain begins while running chains are flushed.
        PENDING.clear();
        Chain.flushAll();
        Fx.clear();
    }

    public static void serverStopped(MinecraftServer server) {
        PENDING.clear();
        Chain.reset();
        Conflicts.stopped();
        Lag.reset();
    }

    /** Reloads the API data after a successful datapack reload. */
    public static void dataReloaded(MinecraftServer server, boolean success) {
        if (success) Api.load(server);
    }

    /** Schedules an API data reload. */
    public static void dataReloadedSoon() {
        Api.reloadSoon();
    }

    public static void join(MinecraftServer server, ServerPlayer player) {
        Migrate.join(server, player);
    }

    /** Tags changed: the group and tool tables are rebuilt on next use. */
    public static void tagsReloaded() {
        Groups.invalidate();
        Tools.invalidate();
    }

    /** A departing player's pending veins are dropped and their chains flushed. */
    public static void leave(ServerPlayer player) {
        // Compares by identity, so only this player object's starts are dropped.
        PENDING.removeIf(s -> s.player == player);
        Chain.flushFor(player);
    }

    public static void serverTickEnd(MinecraftServer server) {
        Lag.tick(server);
        Api.tick(server);
        Config.pollReload();
        // chains only advance while the tick rate runs normally
        if (server.tickRateManager().runsNormally()) Chain.tickAll();
        // Effects are swept once every 100 ticks.
        if (++sweep >= 100) {
            sweep = 0;
            Fx.sweep();
        }
        // Drains after the chains advance, so a vein started this tick gets its first chain step
        // next tick.
        drain();
    }

    public static void blockBroken(ServerLevel level, ServerPlayer player, BlockPos pos,
                                   BlockState state, @Nullable BlockEntity be) {
        // -1 means no mark yet, so a new one is taken when the start is queued.
        blockBroken(level, player, pos, state, be, -1);
    }

    /**
     * A live block break: queues a vein start when the player, group and tool qualify. A {@code mark} >= 0
     * is used as the start's mark, otherwise a new one is taken from {@link Chain#mark}.
     */
    public static void blockBroken(ServerLevel level, ServerPlayer player, BlockPos pos,
                                   BlockState state, @Nullable BlockEntity be, int mark) {
        if (Vein.running()) return; // a break made by a running vein never starts another

        String group = Groups.of(state.getBlock());
        if (group == null) return; // not in any group
        // Checked before the player tests so a block a chain breaks cannot seed a second vein.
        if (Chain.claimed(level, pos)) return; // a position a chain already owns

        // real players only, no subclasses or fake players
        if (player.getClass() == ServerPlayer.class && !Platform.get().isFakePlayer(player)) {
            // Only survival mode mines veins; creative, adventure and spectator are ignored.
            if (player.gameMode() != GameType.SURVIVAL) return;
            if (!Players.enabled(player)) return;
            Config.Values cfg = Config.get();
            if (!cfg.groupOn(group)) return;
            if (cfg.requireSneak() && !player.isShiftKeyDown()) return;
            ItemStack tool = player.getMainHandItem();
            // A block with a block entity never starts a vein.
            if (be == null && Vein.toolFits(player, tool, state, group)) {
                // the same origin is not queued twice
                for (Start s : PENDING)
                    if (s.level == level && s.pos.equals(pos)) return;
                // pos may be a mutable position reused by the caller, so an immutable copy is
                // stored.
                PENDING.add(new Start(level, player, pos.immutable(), state, group, tool,
                        mark >= 0 ? mark : Chain.mark(level)));
                return;
            }
            return;
        }
    }

    /** Runs the queued vein starts, as animated chains or inline veins. */
    public static void drain() {
        if (PENDING.isEmpty()) return;
        // snapshot so starts queued while running wait for the next drain
        List<Start> todo = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Start s : todo) {
            // re-check liveness: player and tool must still be the ones that broke the block
            if (s.player.isRemoved() || !s.player.isAlive() || s.player.level() != s.level
                    || s.player.getMainHandItem() != s.tool || Vein.gone(s.tool)) continue;
            try {
                if (Api.cancelled(s.level, s.player, s.pos, s.state, s.group))
                    continue;
                if (Config.get().animation())
                    Chain.start(s.level, s.player, s.pos, s.group, s.tool, s.mark);
                else if (Vein.run(s.level, s.player, s.pos, s.group, s.tool) > 0 && Config.get().drops() == 1)
                    Vein.toFeet(s.level, s.player, s.pos, s.mark);
            } catch (RuntimeException e) {
                // one failed vein must not stop the others
                Veinminer.LOG.error("Veinminer: a vein failed, the rest stays ore", e);
            }
        }
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        VeinminerCommand.register(dispatcher);
    }
}
