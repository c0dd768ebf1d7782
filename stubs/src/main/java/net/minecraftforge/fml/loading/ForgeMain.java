// Stand-in for Forge's game start (FML): reads every META-INF/mods.toml, constructs each mod's
// @Mod class with its FMLJavaModLoadingContext, posts RegisterEvent per registry on the mods' bus
// groups and AddReloadListenerEvent, starts the dedicated server or the client with the mods' data
// and posts Forge's events at the server's moments (the integrated server's too), BreakEvent from
// ServerPlayerGameMode.destroyBlock. Its mods list opens the config screens the mods registered
// with ConfigScreenHandler. Runs inside the game class loader.
package net.minecraftforge.fml.loading;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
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
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

import standin.launch.Launch;

public final class ForgeMain {
    private ForgeMain() {
    }

    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Path gameDir = Path.of(args[1]);
        FMLPaths.gameDir = gameDir;
        ClassLoader cl = ForgeMain.class.getClassLoader();
        Map<String, Path> roots = new LinkedHashMap<>();
        Map<String, String> mods = new LinkedHashMap<>();
        for (URL u : Collections.list(cl.getResources("META-INF/mods.toml"))) {
            Path root = MinecraftServer.rootOf(u, "META-INF/mods.toml");
            Map<String, String> classes = Launch.annotated(root, "Lnet/minecraftforge/fml/common/Mod;");
            for (Map<String, String> mod : Launch.toml(u).getOrDefault("mods", List.of())) {
                String id = mod.get("modId");
                if (!classes.containsKey(id)) throw new IllegalStateException("No @Mod(\"" + id + "\") class beside " + u);
                ModList.add(id, mod.get("version"));
                roots.put(id, root);
                mods.put(id, classes.get(id));
            }
        }
        ServerPlayerGameMode.loader = new ServerPlayerGameMode.BreakListener() {
            @Override
            public boolean before(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
                BlockEvent.BreakEvent e = new BlockEvent.BreakEvent(level, pos, state, player, Result.DEFAULT);
                return !BlockEvent.BreakEvent.BUS.post(e) && !e.getResult().isDenied();
            }
        };
        // Of the server's lifecycle, only started, stopping and stopped become events here; Forge
        // also posts ServerAboutToStartEvent and ServerStartingEvent.
        MinecraftServer.loader = new MinecraftServer.Listener() {
            private boolean started;

            @Override
            public void registerCommands(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
                RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(d));
            }

            @Override
            public void started(MinecraftServer server) {
                started = true;
                ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
            }

            @Override
            public void tickEnd(MinecraftServer server) {
                // Only the Post half is posted; Forge also posts TickEvent.ServerTickEvent.Pre at
                // the start of every tick.
                TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
            }

            @Override
            public void stopping(MinecraftServer server) {
                ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
            }

            @Override
            public void stopped(MinecraftServer server) {
                ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server));
            }

            @Override
            public void dataReloaded(MinecraftServer server, MultiPackResourceManager resources, boolean success) {
                // the first load is part of the start; a reload is sent to every player
                if (started && success) OnDatapackSyncEvent.BUS.post(new OnDatapackSyncEvent(null));
            }

            @Override
            public void tagsLoaded(MinecraftServer server) {
                TagsUpdatedEvent.BUS.post(new TagsUpdatedEvent());
            }

            @Override
            public void joined(MinecraftServer server, ServerPlayer player) {
                OnDatapackSyncEvent.BUS.post(new OnDatapackSyncEvent(player));
                PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }

            @Override
            public void left(MinecraftServer server, ServerPlayer player) {
                PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            }
        };
        List<BusGroup> groups = new ArrayList<>();
        // Mods are built in the order their mods.toml files were found; Forge's loader first sorts
        // them by their declared dependencies.
        for (Map.Entry<String, String> mod : mods.entrySet()) {
            BusGroup group = new BusGroup();
            groups.add(group);
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(group, ModList.getModContainerById(mod.getKey()).orElseThrow());
            Class.forName(mod.getValue(), true, cl).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        }
        // Only these three registries get a RegisterEvent, each posted to every mod's bus group
        // before the next registry; Forge posts one for every registry.
        for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE)) {
            for (BusGroup g : groups) RegisterEvent.getBus(g).post(new RegisterEvent(r));
        }
        // Posted once, before the server exists, into the list the server keeps; Forge posts
        // AddReloadListenerEvent anew on every data reload.
        AddReloadListenerEvent.BUS.post(new AddReloadListenerEvent(MinecraftServer.RELOAD_LISTENERS));
        if (!FMLEnvironment.dist.isClient()) {
            Launch.console = DedicatedServer.launch(gameDir, roots);
            return;
        }
        Minecraft.modList = (id, parent) -> ModList.getModContainerById(id)
                .flatMap(c -> ConfigScreenHandler.getScreenFactoryFor(c.getModInfo()))
                .map(f -> f.apply(Minecraft.getInstance(), parent)).orElse(null);
        Launch.console = Minecraft.launch(gameDir, roots);
    }
}
