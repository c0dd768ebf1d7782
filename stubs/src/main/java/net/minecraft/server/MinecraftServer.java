// Stand-in for Minecraft's MinecraftServer: one overworld, the command dispatcher, the data packs
// (vanilla data, the mods' data, <world>/datapacks), saved data, scoreboard and players, ticked
// by whoever runs it. The loader that started the game hears its moments through `loader`.
// Saved with the world: <world>/level.dat (the disabled packs), <world>/data/minecraft/
// scoreboard.dat and command_storage.dat, and the name cache in the game folder's usercache.json.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.functions.CommandFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    /** The loader's part: told of the server's moments. Set by the loader that starts the game. */
    public static Listener loader = new Listener() {
    };
    /** The data-pack reload listeners the loader collected from the mods. */
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();

    private final Path worldDir;
    private final Consumer<String> console;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final CommandStorage commandStorage = new CommandStorage();
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final PlayerList playerList = new PlayerList();
    private final Services services;
    private final PackRepository packs = new PackRepository();
    private final ServerTickRateManager tickRate = new ServerTickRateManager();
    private final GameRules gameRules = new GameRules(FeatureFlagSet.EMPTY);
    /**
     * Seeded with 0; the game seeds this from the world seed.
     */
    private final RandomSequences randomSequences = new RandomSequences(0L);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean inTasks;
    private final long[] tickTimes = new long[100];
    /** The world's zipped data packs, closed when the server stops. */
    private final Map<Path, FileSystem> zips = new HashMap<>();
    /** The jars the game and the mods were loaded from, open while the process runs. */
    private static final Map<Path, FileSystem> CODE_JARS = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean running = true;
    private int tickCount;
    private Thread serverThread;

    public MinecraftServer(Path worldDir, Consumer<String> console) {
        this.worldDir = worldDir;
        this.console = console;
        this.services = new Services(new UserNameToIdResolver(worldDir.resolveSibling("usercache.json")));
        Blocks.AIR.hashCode();
        Items.AIR.hashCode();
        SavedDataStorage storage = new SavedDataStorage(worldDir.resolve("data"), getFixerUpper(), registryAccess());
        // Only the overworld is created, unlike the game, which also opens the Nether and the End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, storage));
    }

    /** Registers the commands, finds the packs and loads their data: the server is then ready to tick. */
    public void start(Map<String, Path> modRoots) {
        serverThread = Thread.currentThread();
        loader.registerCommands(commands.getDispatcher());
        if (read(worldDir.resolve("level.dat")).get("Data") instanceof CompoundTag data
                && data.get("DataPacks") instanceof CompoundTag dataPacks && dataPacks.get("Disabled") instanceof ListTag off) {
            for (int i = 0; i < off.size(); i++) if (off.get(i) instanceof StringTag id) packs.getDisabledIds().add(id.value());
        }
        scoreboard.load(read(dataFile("scoreboard")));
        commandStorage.load(read(dataFile("command_storage")));
        packs.add(new Pack("vanilla", root(BuiltInRegistries.class)));
        modRoots.forEach((id, root) -> packs.add(new Pack("mod/" + id, root)));
        findPacks();
        loadData();
        loader.started(this);
    }

    /** Adds the folders and zips in <world>/datapacks not seen before, as packs "file/<name>". */
    private void findPacks() {
        Path dp = getWorldPath(LevelResource.DATAPACK_DIR);
        if (!Files.isDirectory(dp)) return;
        try (Stream<Path> s = Files.list(dp)) {
            for (Path p : s.sorted().toList()) {
                String id = "file/" + p.getFileName();
                if (packs.getAvailableIds().contains(id)) continue;
                if (Files.isDirectory(p)) packs.add(new Pack(id, p));
                else if (p.toString().endsWith(".zip")) packs.add(new Pack(id, zipRoot(p)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The reload command: packs new in <world>/datapacks join the selection, then the data is read again. */
    public boolean reload() {
        findPacks();
        return loadData();
    }

    /** Reads the selected packs: tags, functions, then every reload listener. */
    public boolean loadData() {
        List<PackResources> opened = new ArrayList<>();
        for (Pack p : packs.getSelectedPacks()) opened.addAll(p.open().toList());
        try (MultiPackResourceManager rm = new MultiPackResourceManager(PackType.SERVER_DATA, opened)) {
            BuiltInRegistries.BLOCK.bindTags(TagLoader.load(rm, "block"));
            BuiltInRegistries.ITEM.bindTags(TagLoader.load(rm, "item"));
            Map<Identifier, CommandFunction> fns = new LinkedHashMap<>();
            for (Map.Entry<Identifier, Resource> e : rm.listResources("function").entrySet()) {
                String path = e.getKey().getPath();
                if (!path.endsWith(".mcfunction")) continue;
                Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(), path.substring(9, path.length() - 11));
                try (var in = e.getValue().open()) {
                    fns.put(id, new CommandFunction(id, new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).lines().toList()));
                } catch (IOException ex) {
                    LOGGER.error("Failed to load function {}", id, ex);
                }
            }
            Map<Identifier, List<CommandFunction>> fnTags = new LinkedHashMap<>();
            TagLoader.load(rm, "function").forEach((tag, ids) -> {
                List<CommandFunction> list = new ArrayList<>();
                for (Identifier id : ids) if (fns.containsKey(id)) list.add(fns.get(id));
                fnTags.put(tag, list);
            });
            functions.replace(fns, fnTags);
            for (PreparableReloadListener l : RELOAD_LISTENERS) l.reload(rm);
            loader.tagsLoaded(this);
            loader.dataReloaded(this, rm, true);
            return true;
        }
    }

    /** The folder or jar root a class was loaded from. */
    public static Path root(Class<?> type) {
        return rootOf(type.getResource(type.getSimpleName() + ".class"), type.getName().replace('.', '/') + ".class");
    }

    /** The folder or jar root that holds a resource found at `url` under `name`; each jar is opened once. */
    public static Path rootOf(URL url, String name) {
        try {
            String s = url.toString();
            if (s.startsWith("jar:")) {
                Path jar = Paths.get(new java.net.URI(s.substring(4, s.indexOf("!/"))));
                return CODE_JARS.computeIfAbsent(jar, MinecraftServer::open).getPath("/");
            }
            Path p = Paths.get(url.toURI());
            for (int i = name.split("/").length; i > 0; i--) p = p.getParent();
            return p;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FileSystem open(Path zip) {
        try {
            return FileSystems.newFileSystem(zip);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized Path zipRoot(Path zip) {
        return zips.computeIfAbsent(zip, MinecraftServer::open).getPath("/");
    }

    /** One game tick: queued tasks, the levels, then the loader's end-of-tick. */
    public void tickServer() {
        long start = System.nanoTime();
        runTasks();
        if (tickRate.runsNormally()) for (ServerLevel l : levels.values()) l.tick();
        loader.tickEnd(this);
        runTasks();
        tickTimes[tickCount % 100] = System.nanoTime() - start;
        tickCount++;
    }

    public void runTasks() {
        // A task that ticks the server itself (the ticks verb) leaves the queue to the loop that
        // ran it, so what was queued after it runs after it.
        if (inTasks) return;
        inTasks = true;
        try {
            Runnable r;
            while ((r = tasks.poll()) != null) r.run();
        } finally {
            inTasks = false;
        }
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /** Saves, tells the loader and closes the world. */
    public void stopServer() {
        running = false;
        loader.stopping(this);
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) leave(p);
        saveAll();
        loader.stopped(this);
        for (FileSystem fs : zips.values()) {
            try {
                fs.close();
            } catch (IOException ignored) {
                // read-only pack
            }
        }
    }

    public void saveAll() {
        for (ServerLevel l : levels.values()) l.getDataStorage().saveAndJoin();
        // level.dat gets only the disabled pack list here; the game's also keeps the enabled packs
        // and the rest of the world's settings.
        ListTag off = new ListTag();
        for (String id : packs.getDisabledIds()) off.add(new StringTag(id));
        CompoundTag dataPacks = new CompoundTag();
        dataPacks.put("Disabled", off);
        CompoundTag data = new CompoundTag();
        data.put("DataPacks", dataPacks);
        CompoundTag level = new CompoundTag();
        level.put("Data", data);
        write(worldDir.resolve("level.dat"), level);
        CompoundTag scores = new CompoundTag();
        scores.put("data", scoreboard.save());
        write(dataFile("scoreboard"), scores);
        CompoundTag storage = new CompoundTag();
        storage.put("data", commandStorage.save());
        write(dataFile("command_storage"), storage);
        services.nameToIdCache().save();
    }

    private Path dataFile(String name) {
        return worldDir.resolve("data").resolve("minecraft").resolve(name + ".dat");
    }

    private static CompoundTag read(Path file) {
        try {
            if (!Files.isRegularFile(file)) return new CompoundTag();
            CompoundTag root = NbtIo.readCompressed(file);
            return root.get("data") instanceof CompoundTag data ? data : root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, CompoundTag tag) {
        try {
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void halt() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void console(String line) {
        console.accept(line);
    }

    /** A player joins: placed in the overworld at the given spot. */
    public ServerPlayer join(String name, double x, double y, double z) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(this, overworld(), name, uuid);
        p.setPos(x, y, z);
        playerList.getPlayers().add(p);
        services.nameToIdCache().add(new NameAndId(uuid, name));
        overworld().addFreshEntity(p);
        console(name + " joined the game");
        loader.joined(this, p);
        return p;
    }

    public void leave(ServerPlayer p) {
        loader.left(this, p);
        p.disconnect();
        playerList.getPlayers().remove(p);
        p.discard();
        console(p.getScoreboardName() + " left the game");
    }

    public int getProfilePermissions(ServerPlayer p) {
        // Every op gets Commands.LEVEL_OWNERS here; the game uses the permission level stored in
        // the player's op entry.
        return playerList.isOp(p.nameAndId()) ? Commands.LEVEL_OWNERS : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        // Placed at the origin, whereas the game puts the server's own source at the overworld
        // spawn.
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, new Vec2(0, 0), Commands.LEVEL_OWNERS, null,
                this::console, false, CommandResultCallback.EMPTY);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandStorage getCommandStorage() {
        return commandStorage;
    }

    public ServerFunctionManager getFunctions() {
        return functions;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Services services() {
        return services;
    }

    public PackRepository getPackRepository() {
        return packs;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRate;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimes;
    }

    public GameRules getGlobalGameRules() {
        return gameRules;
    }

    public RandomSequences getRandomSequences() {
        return randomSequences;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public DataFixer getFixerUpper() {
        return new DataFixer() {
        };
    }

    /** The game's moments as the loader that started it hears them. */
    public interface Listener {
        default void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        }

        default void started(MinecraftServer server) {
        }

        default void tickEnd(MinecraftServer server) {
        }

        default void stopping(MinecraftServer server) {
        }

        default void stopped(MinecraftServer server) {
        }

        default void dataReloaded(MinecraftServer server, MultiPackResourceManager resources, boolean success) {
        }

        default void tagsLoaded(MinecraftServer server) {
        }

        default void joined(MinecraftServer server, ServerPlayer player) {
        }

        default void left(MinecraftServer server, ServerPlayer player) {
        }
    }
}
