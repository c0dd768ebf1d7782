// Stand-in for NeoForge's game start (FML): reads every META-INF/neoforge.mods.toml, constructs
// each mod's @Mod class with its own mod bus (and its ModContainer where the constructor asks),
// posts RegisterEvent per registry on the mod buses and AddReloadListenerEvent, starts the
// dedicated server or the client with the mods' data and posts NeoForge's events on
// NeoForge.EVENT_BUS at the server's moments (the integrated server's too), BreakEvent from
// ServerPlayerGameMode.destroyBlock. Its mods list opens the IConfigScreenFactory a mod's container
// holds. Runs inside the game class loader.
package net.neoforged.fml.loading;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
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

import org.jspecify.annotations.Nullable;

import standin.launch.Launch;

public final class NeoForgeMain {
    private NeoForgeMain() {
    }

    public static void main(String[] args) throws Exception {
        // the bus logs through log4j's API: its own simple logger, where NeoForge ships log4j-core
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLEnvironment.dist = args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Path gameDir = Path.of(args[1]);
        FMLPaths.gameDir = gameDir;
        ClassLoader cl = NeoForgeMain.class.getClassLoader();
        Map<String, Path> roots = new LinkedHashMap<>();
        Map<String, String> mods = new LinkedHashMap<>();
        for (URL u : Collections.list(cl.getResources("META-INF/neoforge.mods.toml"))) {
            Path root = MinecraftServer.rootOf(u, "META-INF/neoforge.mods.toml");
            Map<String, String> classes = Launch.annotated(root, "Lnet/neoforged/fml/common/Mod;");
            for (Map<String, String> mod : Launch.toml(u).getOrDefault("mods", List.of())) {
                String id = mod.get("modId");
                if (!classes.containsKey(id)) throw new IllegalStateException("No @Mod(\"" + id + "\") class beside " + u);
                ModList.get().add(id, mod.get("version"));
                roots.put(id, root);
                mods.put(id, classes.get(id));
            }
        }
        IEventBus bus = NeoForge.EVENT_BUS;
        ServerPlayerGameMode.loader = new ServerPlayerGameMode.BreakListener() {
            @Override
            public boolean before(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
                return !bus.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
            }
        };
        // Of the server's lifecycle, only started, stopping and stopped become events here;
        // NeoForge also posts ServerAboutToStartEvent and ServerStartingEvent.
        MinecraftServer.loader = new MinecraftServer.Listener() {
            private boolean started;

            @Override
            public void registerCommands(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
                bus.post(new RegisterCommandsEvent(d));
            }

            @Override
            public void started(MinecraftServer server) {
                started = true;
                bus.post(new ServerStartedEvent(server));
            }

            @Override
            public void tickEnd(MinecraftServer server) {
                // Only the Post half is posted; NeoForge also posts ServerTickEvent.Pre at the
                // start of every tick.
                bus.post(new ServerTickEvent.Post(server));
            }

            @Override
            public void stopping(MinecraftServer server) {
                bus.post(new ServerStoppingEvent(server));
            }

            @Override
            public void stopped(MinecraftServer server) {
                bus.post(new ServerStoppedEvent(server));
            }

            @Override
            public void dataReloaded(MinecraftServer server, MultiPackResourceManager resources, boolean success) {
                // the first load is part of the start; a reload is sent to every player
                if (started && success) bus.post(new OnDatapackSyncEvent(null));
            }

            @Override
            public void tagsLoaded(MinecraftServer server) {
                bus.post(new TagsUpdatedEvent());
            }

            @Override
            public void joined(MinecraftServer server, ServerPlayer player) {
                bus.post(new OnDatapackSyncEvent(player));
                bus.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }

            @Override
            public void left(MinecraftServer server, ServerPlayer player) {
                bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            }
        };
        List<IEventBus> modBuses = new ArrayList<>();
        // Mods are built in the order their neoforge.mods.toml files were found; NeoForge's loader
        // first sorts them by their declared dependencies.
        for (Map.Entry<String, String> mod : mods.entrySet()) {
            IEventBus modBus = BusBuilder.builder().build();
            modBuses.add(modBus);
            // the constructor's parameters, any of the mod bus and the mod's container, by type
            Map<Class<?>, Object> given = Map.of(IEventBus.class, modBus,
                    ModContainer.class, ModList.get().getModContainerById(mod.getKey()).orElseThrow());
            // Takes the first public constructor and fills only IEventBus and ModContainer
            // parameters; any other type, such as the Dist that NeoForge also supplies, gets null.
            Constructor<?> k = Class.forName(mod.getValue(), true, cl).getConstructors()[0];
            k.newInstance(Arrays.stream(k.getParameterTypes()).map(given::get).toArray());
        }
        for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE)) {
            // Only these three registries get a RegisterEvent, each posted to every mod bus before
            // the next registry; NeoForge posts one for every registry.
            for (IEventBus b : modBuses) b.post(new RegisterEvent(r));
        }
        // Posted once, before the server exists, into the list the server keeps; NeoForge posts
        // AddReloadListenerEvent anew on every data reload.
        bus.post(new AddReloadListenerEvent(MinecraftServer.RELOAD_LISTENERS));
        if (!FMLEnvironment.dist.isClient()) {
            Launch.console = DedicatedServer.launch(gameDir, roots);
            return;
        }
        Minecraft.modList = (id, parent) -> ModList.get().getModContainerById(id)
                .flatMap(c -> c.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(c, parent)))
                .orElse(null);
        Launch.console = Minecraft.launch(gameDir, roots);
    }
}
