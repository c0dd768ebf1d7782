// Stand-in for Fabric Loader's game start (Knot): reads every fabric.mod.json, runs the mods'
// "main" entry points (and on the client their "client" ones, and hands their "modmenu" ones to
// Mod Menu), starts the dedicated server or the client with the mods' resources and fires Fabric
// API's events at the server's moments (the integrated server's too). Runs inside the game class loader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.ModMenu;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import standin.launch.Launch;

public final class FabricMain {
    private FabricMain() {
    }

    public static void main(String[] args) throws Exception {
        boolean client = args[0].equals("client");
        Path gameDir = Path.of(args[1]);
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        ClassLoader cl = FabricMain.class.getClassLoader();
        Map<String, Path> roots = new LinkedHashMap<>();
        List<String> mains = new ArrayList<>();
        List<String> clients = new ArrayList<>();
        Map<String, String> modMenus = new LinkedHashMap<>();
        for (URL u : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject meta = Launch.read(u).getAsJsonObject();
            String id = meta.get("id").getAsString();
            FabricLoaderImpl.INSTANCE.addMod(id, meta.get("version").getAsString());
            roots.put(id, MinecraftServer.rootOf(u, "fabric.mod.json"));
            JsonObject entry = meta.getAsJsonObject("entrypoints");
            // Each entry is taken as a plain class name and built with its no-argument
            // constructor; Fabric Loader also accepts method references and adapter objects, which
            // fail here.
            if (entry != null && entry.has("main")) entry.getAsJsonArray("main").forEach(e -> mains.add(e.getAsString()));
            if (entry != null && entry.has("client")) entry.getAsJsonArray("client").forEach(e -> clients.add(e.getAsString()));
            if (entry != null && entry.has("modmenu")) entry.getAsJsonArray("modmenu").forEach(e -> modMenus.put(id, e.getAsString()));
        }
        Class.forName(PlayerBlockBreakEvents.class.getName(), true, cl);
        MinecraftServer.loader = new MinecraftServer.Listener() {
            @Override
            public void registerCommands(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
                // The build context is empty and the selection is always DEDICATED, even for the
                // client's integrated server; Fabric API passes the server's real ones.
                CommandRegistrationCallback.EVENT.invoker().register(d, new net.minecraft.commands.CommandBuildContext() {
                }, Commands.CommandSelection.DEDICATED);
            }

            @Override
            public void started(MinecraftServer server) {
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            }

            @Override
            public void tickEnd(MinecraftServer server) {
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            }

            @Override
            public void stopping(MinecraftServer server) {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            }

            @Override
            public void stopped(MinecraftServer server) {
                ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
            }

            @Override
            public void dataReloaded(MinecraftServer server, MultiPackResourceManager resources, boolean success) {
                ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, resources, success);
            }

            @Override
            public void tagsLoaded(MinecraftServer server) {
                // Always false; Fabric API also fires this on the client with true.
                CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(server.registryAccess(), false);
            }

            @Override
            public void joined(MinecraftServer server, ServerPlayer player) {
                // A new handler wraps the player for each event, and the sender is empty; Fabric
                // API passes the player's own handler.
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender() {
                }, server);
            }

            @Override
            public void left(MinecraftServer server, ServerPlayer player) {
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), server);
            }
        };
        for (String main : mains) {
            ((ModInitializer) Class.forName(main, true, cl).getDeclaredConstructor().newInstance()).onInitialize();
        }
        if (!client) {
            Launch.console = DedicatedServer.launch(gameDir, roots);
            return;
        }
        for (String c : clients) {
            ((ClientModInitializer) Class.forName(c, true, cl).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        for (Map.Entry<String, String> m : modMenus.entrySet()) {
            ModMenu.addEntrypoint(m.getKey(), (ModMenuApi) Class.forName(m.getValue(), true, cl).getDeclaredConstructor().newInstance());
        }
        Minecraft.modList = ModMenu::getConfigScreen;
        Launch.console = Minecraft.launch(gameDir, roots);
    }
}
