package io.github.evmefen.veinminer.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.evmefen.veinminer.Veinminer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

/**
 * Upgrades a Veinminer 1.3.x world: the old config scores become the new config file, the
 * old per-player toggles the persisted opt-out set, the old uninstall function runs once and
 * the old scoreboard objectives, storages and the pack itself are cleaned up.
 */
public final class Migrate extends SavedData {

    /** How often a migration ran in this process, and the outcome of the last one. */
    public static volatile int runs;
    public static volatile String summary;

    private static final Identifier UNINSTALL = id("uninstall");
    private static final Identifier PACK_UNINSTALL = Identifier.fromNamespaceAndPath("veinminer",
            "function/uninstall.mcfunction"); // the old data pack's uninstall function file
    private static final List<Identifier> STORAGES = List.of(id("groups"), id("menu"), id("op"), id("anim"));

    private static final Codec<Migrate> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("notice", "").forGetter(d -> d.notice),
            Codec.BOOL.optionalFieldOf("imported", false).forGetter(d -> d.imported)
    ).apply(i, Migrate::new));
    private static final SavedDataType<Migrate> TYPE =
            new SavedDataType<>(id("migrate"), () -> new Migrate("", false), CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** The disabled pack's id, shown once to an oped joiner; empty once read (or if none was on). */
    private String notice;
    /** Whether the old config scores were already imported. */
    private boolean imported;

    private Migrate(String notice, boolean imported) {
        this.notice = notice;
        this.imported = imported;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("veinminer", path);
    }

    private static Migrate get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Without creating the data. */
    private static Migrate peek(MinecraftServer server) {
        return server.overworld().getDataStorage().get(TYPE);
    }

    /** True only if there is something from 1.3.x to migrate. */
    static boolean found(MinecraftServer server) {
        Scoreboard sb = server.getScoreboard();
        CompoundTag meta = server.getCommandStorage().get(Api.META);
        int versionId = meta.getIntOr("version_id", -1);
        // A version_id from 0 to 19999 marks 1.3.x, and -1 means no marker. Any one of the four
        // signals is enough to start a migration.
        return (versionId >= 0 && versionId < 20000)
                || sb.getObjective("veinminer.config") != null
                || sb.getObjective("veinminer.off") != null
                || server.getFunctions().get(UNINSTALL).isPresent();
    }

    /** Migrates the world if needed; returns the one-line outcome for the logs, or null. */
    public static String start(MinecraftServer server) {
        if (!found(server)) {
            return null;
        }

        Scoreboard sb = server.getScoreboard();
        Migrate state = get(server); // created only when there is something to migrate

        int configKeys = 0;
        Objective scores = sb.getObjective("veinminer.config");
        // The persisted imported flag keeps a later run from overwriting the config with the old
        // scores again, even while the objective still exists.
        if (scores != null && !state.imported) {
            Config.Values v = Config.get();
            // The TreeMap applies owners in sorted order. "#max_blocks" sorts before "max_blocks",
            // so when both exist the plain owner's value is the one kept, though both count.
            for (Map.Entry<String, Integer> e : scoreMap(sb, scores).entrySet()) {
                // A null result leaves v unchanged and is not counted.
                Config.Values next = importKey(v, e.getKey(), e.getValue());
                if (next != null) {
                    v = next;
                    configKeys++;
                }
            }
            // The file is written even when no key was imported. A write failure is only logged,
            // and imported is still set, so the import is not retried.
            String err = Config.save(v);
            if (err != null) {
                Veinminer.LOG.warn("Veinminer: could not write the imported 1.3.x config: {}", err);
            }
            state.imported = true;
            state.setDirty();
        }

        int toggles = 0;
        int unknown = 0;
        Objective off = sb.getObjective("veinminer.off");
        if (off != null) {
            for (Map.Entry<String, Integer> e : scoreMap(sb, off).entrySet()) {
                // Only a score of exactly 1 means off. Any other value leaves the player enabled.
                if (e.getValue() != 1) {
                    continue;
                }
                UUID id = uuid(server, e.getKey());
                if (id == null) {
                    // The toggle of a player that cannot be resolved is lost; log it.
                    Veinminer.LOG.warn("Veinminer: 1.3.x toggle of unknown player {} not imported", e.getKey());
                    unknown++;
                    continue;
                }
                Players.setEnabled(server, id, false);
                toggles++;
            }
        }

        // This runs before the cleanup below, so the function still finds the old objectives and
        // storages. The cleanup then removes whatever it left behind.
        boolean uninstalled = server.getFunctions().get(UNINSTALL).isPresent();
        if (uninstalled) {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), "function " + UNINSTALL);
        }

        // Removes every objective of the old pack.
        for (Objective o : new ArrayList<>(sb.getObjectives())) {
            // This matches "veinminer" exactly and names with the "veinminer." prefix. A name such
            // as "veinminerx" is kept.
            if (o.getName().equals("veinminer") || o.getName().startsWith("veinminer.")) {
                sb.removeObjective(o);
            }
        }
        for (Identifier storage : STORAGES) {
            // Each old storage is replaced by an empty compound rather than removed.
            server.getCommandStorage().set(storage, new CompoundTag());
        }
        // The 1.3.x version markers go too.
        CompoundTag meta = server.getCommandStorage().get(Api.META);
        // Only the two version keys go. Any other entries in Api.META are kept.
        meta.remove("version");
        meta.remove("version_id");
        server.getCommandStorage().set(Api.META, meta);

        String pack = oldPack(server);

        runs++;
        summary = "Veinminer: migrated a 1.3.x world: " + configKeys + " config keys, " + toggles + " player opt-outs ("
                + unknown + " unknown players), "
                + (uninstalled ? "uninstall function ran" : "no uninstall function") + ", pack "
                + (pack == null ? "was not enabled" : pack + " disabled");
        Veinminer.LOG.info(summary);

        if (pack != null) {
            // The notice is stored before the pack is disabled. Operators online now are told by
            // the loop below, and the others are told at their next join.
            state.notice = pack;
            state.setDirty();

            // Disables the old pack; deleting its files is left to the operator.
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(),
                    "datapack disable \"" + pack.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                join(server, p); // tells operators who are already online
            }
        }
        return summary;
    }

    /** Maps one old config score to the new value, or null if it cannot be expressed.
     *  @param owner the old score's owner: '#'-prefixed override keys included. */
    static Config.Values importKey(Config.Values v, String owner, int score) {
        // A leading '#' is dropped, so "#drops" and "drops" set the same key.
        String key = owner.startsWith("#") ? owner.substring(1) : owner;
        try {
            if (key.startsWith("ore.")) {
                // For example, ore.iron with score 1 sets groups.iron to "true". Any other score
                // gives "false".
                return Config.with(v, "groups." + key.substring("ore.".length()),
                        score == 1 ? "true" : "false");
            }
            return switch (key) {
                // Out-of-range scores are clamped: 0 becomes 1 and 5000 becomes 1024.
                case "max_blocks" -> Config.with(v, key, Integer.toString(Math.clamp(score, 1, 1024)));
                // drops is written as "1" or "0", not as a boolean.
                case "drops" -> Config.with(v, key, score == 1 ? "1" : "0");
                case "require_sneak", "durability", "diagonal", "animation", "feedback" ->
                        Config.with(v, key, score == 1 ? "true" : "false");
                default -> null; // unknown keys are skipped
            };
        } catch (IllegalArgumentException e) {
            // A rejected value counts as skipped instead of aborting the whole import.
            return null; // a value the config rejects
        }
    }

    private static TreeMap<String, Integer> scoreMap(Scoreboard sb, Objective o) {
        TreeMap<String, Integer> out = new TreeMap<>();
        for (PlayerScoreEntry e : sb.listPlayerScores(o)) {
            out.put(e.owner(), e.value());
        }
        return out;
    }

    /** Online first, then the name cache. */
    private static UUID uuid(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            return online.getUUID();
        }
        Optional<NameAndId> cached = server.services().nameToIdCache().get(name);
        return cached.map(NameAndId::id).orElse(null);
    }

    /** The old pack: a selected file pack whose resources carry the old uninstall function. */
    private static String oldPack(MinecraftServer server) {
        // Only pack ids starting with "file/" are checked. Other packs are skipped even if they
        // carry the file.
        for (Pack p : server.getPackRepository().getSelectedPacks()) {
            if (!p.getId().startsWith("file/")) {
                continue;
            }
            // Every opened resource is closed in the finally block, including when a match returns
            // early.
            List<PackResources> opened = p.open().toList();
            try {
                for (PackResources r : opened) {
                    if (r.getResource(PackType.SERVER_DATA, PACK_UNINSTALL) != null) {
                        // The first matching pack wins.
                        return p.getId();
                    }
                }
            } finally {
                for (PackResources r : opened) {
                    r.close();
                }
            }
        }
        return null;
    }

    /** Shows an oped player that a 1.3.x pack was just disabled. */
    static void join(MinecraftServer server, ServerPlayer player) {
        // peek means a join never creates the migrate data in a world that was not migrated.
        Migrate state = peek(server);
        if (state == null || state.notice.isEmpty()) {
            return;
        }
        // A non-op joiner leaves the notice in place for the next operator.
        if (!server.getPlayerList().isOp(player.nameAndId())) {
            return;
        }
        Say.chat(player, Component.literal("Veinminer 2.0 replaced the Veinminer 1.3 data pack ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("(" + state.notice + ")"
                        + ": its settings and player toggles were carried over and the pack was disabled."
                        + " You can delete the pack from the world's datapacks folder.")
                        .withStyle(ChatFormatting.GRAY)));
        // Clearing the notice means it is shown once, to the first operator who sees it.
        state.notice = "";
        state.setDirty();
    }
}
