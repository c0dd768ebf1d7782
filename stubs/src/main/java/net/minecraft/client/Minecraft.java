// Stand-in for Minecraft's client (Minecraft): the open screen, options, window and mouse, the
// language and assets of the game and the mods, and the level, player and integrated server of an
// open world. It runs its own thread ("Render thread"): each frame (runTick) runs one client tick,
// 20 frames a second. Nothing is shown on a display: a frame draws nothing, the main render target
// stays blank, and the console's `screen` and `frame` record one on demand. Console lines are the
// stand-in's verbs for a person at the client (ClientVerbs), run one a tick.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import standin.launch.GameConsole;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft implements GameConsole {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile Minecraft instance;
    /** The loader's mods list: the config screen its button opens for a mod id over a parent, or null
     *  when the mod has none. Set by the loader that starts the client. */
    public static BiFunction<String, @Nullable Screen, @Nullable Screen> modList = (id, parent) -> null;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Gui gui;
    public final Font font = new Font();
    public @Nullable HitResult hitResult;
    public @Nullable Screen screen;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(window.getScreenWidth(), window.getScreenHeight());
    private volatile boolean gameLoadFinished;
    private final Path gameDir;
    private final Map<String, Path> modRoots;
    private final MultiPackResourceManager resources;
    private volatile @Nullable IntegratedServer server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Console lines waiting, run one a tick as a person types them. */
    private final Queue<Runnable> lines = new ConcurrentLinkedQueue<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile @Nullable List<String> capture;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private Thread thread;

    private Minecraft(Path gameDir, Map<String, Path> modRoots) {
        this.gameDir = gameDir;
        this.modRoots = modRoots;
        this.gui = new Gui(this);
        List<PackResources> packs = new ArrayList<>();
        packs.add(new PackResources("vanilla", MinecraftServer.root(Minecraft.class)));
        modRoots.forEach((id, root) -> packs.add(new PackResources("mod/" + id, root)));
        resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        Language.inject(language(resources));
    }

    /** Starts the client on its own thread and returns once it shows the title screen. */
    public static Minecraft launch(Path gameDir, Map<String, Path> modRoots) {
        CompletableFuture<Minecraft> ready = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            Minecraft mc;
            try {
                mc = new Minecraft(gameDir, modRoots);
                mc.thread = Thread.currentThread();
                instance = mc;
                mc.setScreen(new TitleScreen());
                mc.gameLoadFinished = true;
                LOGGER.info("Title screen reached");
            } catch (Throwable e) {
                ready.completeExceptionally(e);
                return;
            }
            ready.complete(mc);
            mc.loop();
        }, "Render thread");
        t.setContextClassLoader(Minecraft.class.getClassLoader());
        t.start();
        return ready.join();
    }

    /** Every assets/<namespace>/lang/en_us.json of every pack, later packs over earlier ones. */
    private static Map<String, String> language(ResourceManager resources) {
        Map<String, String> strings = new HashMap<>();
        for (Identifier id : resources.listResources("lang").keySet()) {
            // Only en_us files are read, whereas the game loads the chosen language over en_us.
            if (!id.getPath().equals("lang/en_us.json")) continue;
            for (Resource r : resources.getResourceStack(id)) {
                try (var in = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                        strings.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Skipped language file {} of {}: {}", id, r.sourcePackId(), e.toString());
                }
            }
        }
        return strings;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private void loop() {
        try {
            long next = System.nanoTime();
            while (running) {
                runTick(true);
                // A late frame resets the schedule instead of running extra ticks to catch up, as
                // the game's timer does, so a slow tick slows game time.
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else next = System.nanoTime();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            IntegratedServer s = server;
            if (s != null) s.stopAndWait();
            stopped.countDown();
        }
    }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One frame: the tasks handed to the client thread and, when advancing, a console line and a client tick. */
    private void runTick(boolean advance) {
        runTasks();
        if (advance) {
            Runnable line = lines.poll();
            if (line != null) line.run();
            runTasks();
            tick();
        }
    }

    /** One client tick: what the player looks at, then the open screen. */
    void tick() {
        // Uses a fixed reach of 5 blocks, whereas the game uses the player's interaction range
        // attributes, which are shorter in survival.
        if (player != null) hitResult = player.pick(5.0);
        if (screen != null) screen.tick();
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public boolean isGameLoadFinished() {
        return gameLoadFinished;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Applies the GUI scale option: the open screen is laid out again at the new size. */
    public void resizeGui() {
        window.setGuiScale(options.guiScale().get());
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void setScreen(@Nullable Screen next) {
        if (screen != null) screen.removed();
        if (next == null && level == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return server;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ResourceManager getResourceManager() {
        return resources;
    }

    public Window getWindow() {
        return window;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Opens the world in saves/<levelId>: its server starts, "Player" (an operator) joins, the screen closes. */
    public void joinWorld(String levelId) {
        if (server != null) throw new IllegalStateException("a world is already open");
        IntegratedServer s = IntegratedServer.launch(gameDir.resolve("saves").resolve(levelId), modRoots, this::console);
        ServerPlayer p = s.submit(() -> {
            // The player always joins at these fixed coordinates, not at the world's spawn point
            // or a saved position as in the game.
            ServerPlayer joined = s.join("Player", 0.5, -60, 0.5);
            // Made an operator unconditionally, whereas the game allows commands in single player
            // only when cheats are on.
            s.getPlayerList().op(joined.nameAndId());
            return joined;
        }).join();
        server = s;
        ClientPacketListener connection = new ClientPacketListener(s, p);
        level = connection.getLevel();
        player = new LocalPlayer(connection, p);
        gameMode = new MultiPlayerGameMode(connection);
        setScreen(null);
    }

    /** Leaves the open world: its server saves and stops, and the title screen shows. */
    public void disconnectFromWorld(Component reason) {
        IntegratedServer s = server;
        if (s == null) return;
        server = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        s.stopAndWait();
        setScreen(new TitleScreen());
    }

    public void stop() {
        running = false;
    }

    /** A line on the client's console (toasts, the server's messages, the console verbs' answers). */
    public void console(String line) {
        System.out.println(line);
        log.add(line);
        List<String> c = capture;
        if (c != null) c.add(line);
    }

    @Override
    public List<String> run(String line) {
        if (!running) return List.of();
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        lines.add(() -> {
            List<String> out = Collections.synchronizedList(new ArrayList<>());
            capture = out;
            try {
                ClientVerbs.run(this, line);
                // the line is done once the world's server has run what it queued there (saves, commands)
                IntegratedServer s = server;
                if (s != null && s.isRunning()) s.submit(() -> null).join();
            } catch (IllegalArgumentException e) {
                console(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("Console line failed: {}", line, e);
                console("Error: " + e);
            } finally {
                capture = null;
                done.complete(List.copyOf(out));
            }
        });
        return done.join();
    }

    @Override
    public List<String> log() {
        return List.copyOf(log);
    }

    @Override
    public void awaitStop() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
