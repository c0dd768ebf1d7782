package io.github.evmefen.veinminer.selftest;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import io.github.evmefen.veinminer.server.Api;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Migrate;
import io.github.evmefen.veinminer.server.Players;
import io.github.evmefen.veinminer.server.Say;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Persistence scenes. {@code players} turns the opt-out off and on through the command and
 * checks that a fresh storage read of players.dat agrees with the live state. The config
 * scenes edit the config file by hand, break it and fix it again, then drive
 * {@code /veinminer set}. The migrate scenes install the 1.3.3 data pack into the world and
 * import its state.
 */
final class Persist {

    /** The 1.3.3 pack's folder name under the world's datapacks directory. */
    private static final String PACK = "Veinminer-1.3.3";

    private Persist() {}

    /**
     * The /veinminer toggle reaches players.dat in both directions: after each switch the
     * file is re-read through a fresh storage.
     */
    static void players(MinecraftServer s) {
        // Rig.PLAIN is the config in force during the scene; configCheckFixed and migrateAfter
        // switch back to it when they finish.
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        ServerPlayer player = Rig.player;
        try {
            Rig.check("players: on by default", Players.enabled(player), "off");
            SceneHelpers.arena();
            Rig.hold(Rig.pick(1, 0));
            Rig.check("players: /veinminer turns it off",
                    SceneHelpers.run(s, player.createCommandSourceStack(), "veinminer")
                            && !Players.enabled(player), "still on");
            // A 3x3x3 cube holds 27 ore blocks, and the strike at 2,2,2 hits its centre.
            List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
            Rig.strike(Rig.at(2, 2, 2), true);
            // With the opt-out set, only the struck block may turn to air, so 1 of the 27.
            Rig.eq("players: off means no vein", 1L, Rig.air(cells));

            Rig.grab();
            reopened(s, "off", true);

            Rig.check("players: /veinminer turns it on again",
                    SceneHelpers.run(s, player.createCommandSourceStack(), "veinminer")
                            && Players.enabled(player), "still off");
            SceneHelpers.arena();
            cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
            Rig.strike(Rig.at(2, 2, 2), true);
            // Opted in, the whole vein goes: all 27 cells of the cube are air.
            Rig.eq("players: on means a vein", 27L, Rig.air(cells));
            Rig.grab();
            reopened(s, "on again", false);
        } finally {
            // Runs even when a check throws, so later scenes never start with this player opted
            // out.
            Players.setEnabled(s, player.getUUID(), true);
            Rig.clear();
        }
    }

    /**
     * Re-open the saved data the way a restart does and check whether the player's
     * opt-out was stored.
     */
    private static void reopened(MinecraftServer s, String name, boolean expectOff) {
        // Flushes pending saved data to disk before the file is looked for; without it the file
        // may still hold the previous state.
        s.overworld().getDataStorage().saveAndJoin();
        try {
            Thread.sleep(400);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // The file may show up a little late, so the world tree is searched a few times.
        Path file = null;
        Path root = s.getWorldPath(LevelResource.ROOT);
        // 400 ms up front plus at most 19 retries at 100 ms, so the wait is about 2.3 s at most.
        for (int tries = 0; tries < 20 && file == null; tries++) {
            if (tries > 0) try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // Keeps the interrupt flag set and gives up the search; the existence check below
                // then fails.
                break;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                // The match is on the trailing path only, so the file is found wherever it sits
                // under the world root; if there are several, the last one walked wins.
                for (Path p : (Iterable<Path>) walk::iterator) if (p.endsWith(Path.of("veinminer", "players.dat"))) file = p;
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        Rig.check("players (" + name + "): data/veinminer/players.dat exists",
                file != null, "no file");
        // Without this, getParent below would fail on null after the check has already reported
        // the failure.
        if (file == null) return;
        try (SavedDataStorage fresh = new SavedDataStorage(
                file.getParent().getParent(), s.getFixerUpper(), s.registryAccess())) {
            Players read = fresh.computeIfAbsent(Players.type());
            // The stored set holds opted-out players: after turning it off the UUID must be there,
            // after turning it on it must be gone.
            Rig.check("players (" + name + "): a fresh storage reads the opt-out " + (expectOff ? "in" : "out"),
                    read.contains(Rig.player.getUUID()) == expectOff,
                    "contains " + read.contains(Rig.player.getUUID()));
        }
    }

    /** Write the config file by hand and push its mtime forward so the poll sees a change. */
    private static void write(String text, int secondsAhead) {
        try {
            Path f = Config.file();
            Files.writeString(f, text);
            // 1000L keeps the product in long. The scenes use 20, 40 and 60 seconds ahead, so each
            // write's mtime is later than the one before, even when writes land in the same
            // second.
            Files.setLastModifiedTime(f,
                    FileTime.fromMillis(System.currentTimeMillis() + secondsAhead * 1000L));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A hand-edited file with a comment in it. */
    static void configEdit(MinecraftServer s) {
        Rig.begin(s);
        Config.save(Config.Values.DEFAULTS);
        // Snapshot taken before the edits; the later scenes compare against it.
        failures = Config.failures();
        write("""
                {
                  // edited by hand
                  "max_blocks": 7,
                  "animation": false,
                  "groups": {"coal": false}
                }
                """, 20);
        SceneHelpers.park();
    }

    /**
     * Static so that the config scenes share it; configEdit must run before configCheckEdit and
     * configCheckBroken.
     */
    private static int failures; // the failure count before the edits, compared after

    /** The hand-edited file is picked up. */
    static void configCheckEdit(MinecraftServer s) {
        Config.Values v = Config.get();
        Rig.check("config_reload: an edit is picked up by the mtime poll",
                v.maxBlocks() == 7 && !v.animation() && !v.groupOn("coal") && v.groupOn("tin"),
                v.toString());
        Rig.eq("config_reload: a good file logs nothing", failures, Config.failures());

        // Left for the next scene to check after the poll has seen it.
        write("{ this is not json", 40);
    }

    /** The broken file logs once and keeps the last good config. */
    static void configCheckBroken(MinecraftServer s) {
        Config.Values v = Config.get();
        Rig.check("config_reload: a broken file keeps the last good values",
                v.maxBlocks() == 7 && !v.animation() && Config.broken(), v.toString() + ", broken " + Config.broken());
        // The poll sees the same broken file more than once, yet the failure count may rise by
        // exactly one.
        Rig.eq("config_reload: one log line for the broken file, not one per poll", failures + 1, Config.failures());

        // Every key is optional, the missing ones are the defaults.
        write("{ \"max_blocks\": 9 }", 60);
    }

    /**
     * The fixed file recovers, then /veinminer set writes the file, which reads back to the
     * live values; bad values are refused and permissions are checked.
     */
    static void configCheckFixed(MinecraftServer s) {
        Config.Values v = Config.get();
        // groups is empty because the file names no group, not because groups are off.
        Rig.check("config_reload: fixing the file recovers, missing keys are the defaults",
                v.maxBlocks() == 9 && v.animation() && v.groups().isEmpty() && !Config.broken(),
                v.toString());

        Rig.check("config_reload: set max_blocks 33",
                SceneHelpers.run(s, "veinminer set max_blocks 33") && Config.get().maxBlocks() == 33,
                Config.get().toString());
        String text = read();
        // The file is rewritten from a template with comments rather than dumped as plain JSON.
        Rig.check("config_reload: set wrote the file with its comments",
                text.contains("\"max_blocks\": 33") && text.contains("// Most blocks one vein mines"),
                text);
        // Round trip: parsing what set wrote must give values equal to the live ones.
        Rig.check("config_reload: the file reads back to the live values",
                Config.parse(JsonParser.parseString(text).getAsJsonObject()).equals(Config.get()),
                text);

        Rig.check("config_reload: set groups.tin false",
                SceneHelpers.run(s, "veinminer set groups.tin false") && !Config.get().groupOn("tin"),
                Config.get().toString());
        Rig.check("config_reload: set require_sneak false, drops 1, visit_cap 100, animation false",
                SceneHelpers.run(s, "veinminer set require_sneak false") && SceneHelpers.run(s, "veinminer set drops 1")
                        && SceneHelpers.run(s, "veinminer set visit_cap 100") && SceneHelpers.run(s, "veinminer set animation false")
                        && !Config.get().requireSneak() && Config.get().drops() == 1
                        && Config.get().visitCap() == 100 && !Config.get().animation(),
                Config.get().toString());

        // A refused set must change neither the live values nor the file.
        Config.Values before = Config.get();
        String fileBefore = read();
        // Out-of-range numbers, a non-number, a non-boolean, drops 2 (while 1 is accepted), an
        // unknown key, an empty group name and a number for a group flag are all refused.
        for (String bad : new String[]{"max_blocks 5000", "max_blocks abc", "max_blocks 0", "require_sneak maybe",
                "drops 2", "visit_cap 10", "bogus 1", "groups. true", "groups.tin 1"}) {
            Rig.check("config_reload: set " + bad + " is refused",
                    !SceneHelpers.run(s, "veinminer set " + bad) && Config.get().equals(before), Config.get().toString());
        }
        Rig.check("config_reload: a refused set leaves the file as it was", read().equals(fileBefore), "file changed");

        // set needs the gamemaster level, the plain toggle is for everyone.
        CommandDispatcher<CommandSourceStack> dispatcher = s.getCommands().getDispatcher();
        // Same player and same node; only the permission set differs between the two sources.
        CommandSourceStack low = Rig.player.createCommandSourceStack().withPermission(LevelBasedPermissionSet.ALL);
        CommandSourceStack high = Rig.player.createCommandSourceStack().withPermission(LevelBasedPermissionSet.GAMEMASTER);
        Rig.check("config_reload: set needs level 2",
                !dispatcher.findNode(List.of("veinminer", "set")).canUse(low)
                        && dispatcher.findNode(List.of("veinminer", "set")).canUse(high), "permission");
        Rig.check("config_reload: the toggle is for everyone",
                dispatcher.getRoot().getChild("veinminer").canUse(low), "permission");

        // End on a valid file: the next scene starts from known state.
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
    }

    private static String read() {
        try {
            // Any read failure is turned into an unchecked exception so that the calling scene
            // stops.
            return Files.readString(Config.file());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The world's datapack folder for the 1.3.3 pack. */
    private static Path worldPack(MinecraftServer s) {
        return s.getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK);
    }

    /** Installs the 1.3.3 pack into the world and runs /reload. */
    static void migrateInstall(MinecraftServer s) {
        Rig.begin(s);
        SceneHelpers.park();
        Config.save(Config.Values.DEFAULTS);
        // Copies the pack from the workspace, not from a jar, into the world's datapacks folder
        // before /reload.
        SceneHelpers.copyTree(SceneHelpers.workspace().resolve("packs/Veinminer/pack"), worldPack(s));
        SceneHelpers.ran(s, "reload");
        Rig.check("migrate: /reload found and enabled the 1.3.3 pack",
                s.getPackRepository().getSelectedIds().contains("file/" + PACK),
                s.getPackRepository().getSelectedIds().toString());
    }

    /** Seeds the pack's scores, runs the migration and checks what it imported and removed. */
    static void migrateRun(MinecraftServer s) {
        Rig.begin(s);
        ServerScoreboard sb = s.getScoreboard();
        boolean loaded = sb.getObjective("veinminer.config") != null
                && sb.getObjective("veinminer.off") != null
                && s.getFunctions().get(Identifier.fromNamespaceAndPath("veinminer", "uninstall")).isPresent();
        Rig.check("migrate: the 1.3.3 pack runs in the world (objectives and uninstall function exist)",
                loaded, s.getPackRepository().getSelectedIds().toString());
        // Without the pack's objectives and function, nothing can be seeded or migrated, so the
        // rest is skipped.
        if (!loaded) return;

        // Seed the pack's scores: config values, this player opted out, one more name opted
        // out and one that did not.
        String me = Rig.player.getScoreboardName();
        for (String c : new String[]{
                "scoreboard players set #max_blocks veinminer.config 200",
                "scoreboard players set #animation veinminer.config 0",
                "scoreboard players set #diagonal veinminer.config 0",
                "scoreboard players set #feedback veinminer.config 0",
                "scoreboard players set #drops veinminer.config 1",
                "scoreboard players set #ore.coal veinminer.config 0",
                "scoreboard players set " + me + " veinminer.off 1",
                "scoreboard players set Ghost_Nobody veinminer.off 1",
                "scoreboard players set Someone_Else veinminer.off 0"}) {
            SceneHelpers.run(s, c);
        }
        // Start from the defaults so every imported value differs from what was there.
        Config.save(Config.Values.DEFAULTS);
        // The player starts opted in, so only the import can turn the opt-out on.
        Players.setEnabled(s, Rig.player.getUUID(), true);

        List<String> told = new ArrayList<>();
        // Collects what would be said in chat; cleared in finally so later scenes are not
        // captured.
        Say.tap = (p, text) -> told.add(p.getScoreboardName() + ": " + text.getString());
        // The counter must rise by exactly one across this call.
        int runs = Migrate.runs;
        String summary;
        try {
            summary = Migrate.start(s);
        } finally {
            Say.tap = null;
        }
        Rig.check("migrate: start reports a migration", summary != null && Migrate.runs == runs + 1, String.valueOf(summary));

        Config.Values v = Config.get();
        Rig.check("migrate: scores imported into the config", v.maxBlocks() == 200
                        && !v.animation() && !v.diagonal() && !v.feedback() && v.drops() == 1
                        && !v.groupOn("coal") && v.groupOn("iron") && v.requireSneak(),
                v.toString());
        String file = read();
        Rig.check("migrate: config/veinminer.json has them",
                file.contains("\"max_blocks\": 200") && file.contains("\"coal\": false"), file);
        Rig.check("migrate: the player's veinminer.off score became the saved opt-out",
                !Players.enabled(Rig.player), "still on");
        // Two holders: this player and Ghost_Nobody. Someone_Else has score 0 and does not count.
        Rig.check("migrate: both veinminer.off = 1 holders imported (an offline-mode cache resolves any name), the 0 one not",
                summary != null && summary.contains("2 player opt-outs"), String.valueOf(summary));
        boolean objectiveLeft = false;
        for (String o : sb.getObjectiveNames()) objectiveLeft |= o.equals("veinminer") || o.startsWith("veinminer.");
        Rig.check("migrate: no veinminer objective is left", !objectiveLeft, sb.getObjectiveNames().toString());
        boolean storagesEmpty = true;
        for (String id : new String[]{"groups", "menu", "op", "anim"}) {
            storagesEmpty &= s.getCommandStorage().get(Identifier.fromNamespaceAndPath("veinminer", id)).isEmpty();
        }
        Rig.check("migrate: the pack's storages are empty", storagesEmpty, "not empty");

        // -1 is the fallback when version_id is absent from the meta storage.
        Rig.check("migrate: the meta version was dropped for Api.load",
                TestCompat.intOr(s.getCommandStorage().get(Api.metaId()), "version_id", -1) == -1,
                s.getCommandStorage().get(Api.metaId()).toString());
        // Stands in for the data reload that would follow, which lets Api.load write the meta
        // again.
        Hooks.dataReloaded(s, true);
        Rig.eq("migrate: Api.load then wrote version_id 20000", Api.VERSION_ID,
                TestCompat.intOr(s.getCommandStorage().get(Api.metaId()), "version_id", -1));
        Rig.check("migrate: the op was told in chat",
                told.stream().anyMatch(t -> t.contains("replaced the Veinminer 1.3 data pack") && t.contains(PACK)), told.toString());
        // The migration leaves the folder on disk; migrateAfter checks that the pack is disabled.
        Rig.check("migrate: the pack folder is still there", Files.isDirectory(worldPack(s)), "deleted");
        SceneHelpers.park();
    }

    static void migrateAfter(MinecraftServer s) {
        Rig.begin(s);
        PackRepository repo = s.getPackRepository();
        Rig.check("migrate: the old pack is disabled", !repo.getSelectedIds().contains("file/" + PACK), repo.getSelectedIds().toString());
        Rig.check("migrate: the pack folder is still there", Files.isDirectory(worldPack(s)), "deleted");
        Rig.check("migrate: nothing to migrate any more", Migrate.start(s) == null, "found");

        // A second run must not import the config again, but still removes the objective.
        SceneHelpers.run(s, "scoreboard objectives add veinminer.config dummy");
        SceneHelpers.run(s, "scoreboard players set #max_blocks veinminer.config 55");
        int max = Config.get().maxBlocks();
        Migrate.start(s);
        Rig.check("migrate: the config is imported once, a second run leaves it",
                Config.get().maxBlocks() == max && max == 200, "max_blocks " + Config.get().maxBlocks());
        Rig.check("migrate: and still removes the objective", s.getScoreboard().getObjective("veinminer.config") == null, "left");

        // Leave the shared state as it was found: the config file and the opt-outs.
        Players.setEnabled(s, Rig.player.getUUID(), true);
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
        // Only this scene deletes the pack folder; the earlier scenes keep it on purpose.
        SceneHelpers.deleteTree(worldPack(s));
    }
}
