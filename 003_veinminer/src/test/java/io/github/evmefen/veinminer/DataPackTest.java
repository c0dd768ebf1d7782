/*
 * Starts a Fabric server in a temporary folder, writes data pack files under world/datapacks,
 * drives the server through console lines, and checks the printed output, the block counts and the
 * log. The field c holds the running console. Each test sets it, and stop() shuts it down after
 * the test. Pack files must be written before the server starts or before a "reload", because the
 * server reads them only then. All three tests use the same row of ten blocks, x 0..9 at y -60, z
 * 0, so each count is ten minus what was broken.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * Data packs a user puts into the world's datapacks folder: vein groups, the datapack API
 * (#veinminer:api/loaded, #veinminer:api/cancel, storage veinminer:meta) and a 1.3.x world's upgrade.
 */
class DataPackTest {
    /**
     * JUnit gives each test a fresh folder, and the world, the datapacks and config/veinminer.json
     * all live under it.
     */
    @TempDir
    Path dir;
    /**
     * Null when no game is running.
     */
    private GameConsole c;

    @AfterEach
    void stop() {
        // A test that failed before starting, or that already called stop() itself, leaves nothing
        // to stop. Setting c back to null makes a second call do nothing.
        if (c != null) {
            c.run("stop");
            c.awaitStop();
            c = null;
        }
    }

    /**
     * Sends the lines in order and joins every reply with newlines, so one contains() can check
     * output from several commands.
     */
    private String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(c.run(line));
        return String.join("\n", out);
    }

    /**
     * Creates the missing folders and replaces any earlier text, which the API test relies on when
     * it rewrites veto.mcfunction.
     */
    private void write(String path, String text) throws Exception {
        Path p = dir.resolve("world/datapacks").resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private long count(String line) {
        // Counts exact matches across the whole log since start, so counts add up over a test (1,
        // then 2).
        return c.log().stream().filter(line::equals).count();
    }

    /** Blocks left in the row x 0..9 at y -60, z 0. */
    private int left() {
        // The reply holds one line per remaining block plus one extra line, which
        // ForgeStyleServerChecks reads as the "N blocks" total, hence the minus one.
        List<String> out = c.run("blocks 0 -60 0 9 -60 0");
        return out.size() - 1;
    }

    private void steve(String block, String tool) {
        // Fills the whole row, puts Steve three blocks off its z 0 side, gives him the tool and
        // makes him sneak, ready for "break" commands.
        run("fill 0 -60 0 9 -60 0 " + block, "player Steve join 0 -60 -3", "player Steve hold " + tool, "player Steve sneak true");
    }

    @Test
    void packGroupsLoadOnReloadAndMergeWhileABadFileIsSkipped() throws Exception {
        c = Launch.start("fabric", "server", dir);
        assertTrue(run("veinminer status").contains("groups off: clay, dirt, gravel, sand"), "the shipped groups");
        // Two namespaces each define a group named bales, and the test expects them to merge into
        // one group. The third file is expected to be reported as unparsable while the others
        // still load.
        write("bales/data/x/tags/block/bales.json", "{\"values\": [\"minecraft:hay_block\"]}");
        write("bales/data/x/veinminer/group/bales.json", "{\"blocks\": \"#x:bales\", \"max_blocks\": 3}");
        write("bales/data/y/tags/block/bales.json", "{\"values\": [\"minecraft:hay_block\"]}");
        write("bales/data/y/veinminer/group/bales.json", "{\"blocks\": \"#y:bales\", \"max_blocks\": 5, \"tool\": \"correct\", \"default\": false}");
        write("bales/data/x/veinminer/group/broken.json", "{\"blocks\": \"minecraft:stone\"}");
        // The parse error reaches System.out, so the output is captured only during the reload and
        // restored in finally, so a failure can't leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            run("reload");
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("Couldn't parse data file 'x:broken'"), seen.toString());
        String status = run("veinminer status");
        // The bales group now shows in the list of groups that are off.
        assertTrue(status.contains("bales=1") && status.contains("groups off: bales, clay"), status);

        // With the animation off, two ticks after each break are enough to count the result.
        run("veinminer set animation false");
        steve("minecraft:hay_block", "minecraft:iron_hoe");
        run("player Steve break 0 -60 0", "ticks 2");
        // The group is off, so breaking x 0 removes that block alone: 10 - 1 = 9.
        assertEquals(9, left(), "off by default: one file says default false");
        run("veinminer set groups.bales true", "player Steve break 1 -60 0", "ticks 2");
        // Breaking x 1 veins five blocks, x 1..5, because max_blocks 5 beats 3: 9 - 5 = 4 blocks
        // left (x 6..9).
        assertEquals(4, left(), "the larger max_blocks of the two files");
        run("player Steve hold minecraft:iron_pickaxe", "player Steve break 6 -60 0", "ticks 2");
        // Breaking x 6 with a pickaxe takes only the struck block: 4 - 1 = 3.
        assertEquals(3, left(), "one file asks for the correct tool: a pickaxe doesn't vein hay");
    }

    @Test
    void apiFunctionsRunAtLoadAndCancelVeinsWithAHintOnceAMinute() throws Exception {
        // The loaded tag runs addon:loaded, which appends a line to the requires list. The cancel
        // tag runs veto, which returns 1 for every vein.
        write("addon/data/addon/function/loaded.mcfunction", "data modify storage veinminer:meta requires append value \"Needs the addon\"\n");
        write("addon/data/veinminer/tags/function/api/loaded.json", "{\"values\": [\"addon:loaded\"]}");
        write("addon/data/addon/function/veto.mcfunction", "# cancels every vein\nreturn 1\n");
        write("addon/data/veinminer/tags/function/api/cancel.json", "{\"values\": [\"addon:veto\"]}");
        c = Launch.start("fabric", "server", dir);
        String meta = "Storage veinminer:meta has the following contents: {version:\"2.0.0\",version_id:20000,requires:[\"Needs the addon\"]}";
        assertEquals(meta, run("data get storage veinminer:meta"));

        run("veinminer set animation false");
        steve("minecraft:coal_ore", "minecraft:iron_pickaxe");
        // Two cancelled veins each remove only their struck block: 10 - 2 = 8.
        run("player Steve break 0 -60 0", "ticks 2", "player Steve break 1 -60 0", "ticks 2");
        assertEquals(8, left(), "cancelled: the struck blocks alone");
        // Two cancelled veins within the same minute show the hint once.
        assertEquals(1, count("[Steve action bar] Needs the addon"), "the hint at most once a minute");
        // 1200 ticks is one minute at the game's 20 ticks a second, so the next cancel shows the
        // hint again.
        run("ticks 1200", "player Steve break 2 -60 0", "ticks 2");
        assertEquals(2, count("[Steve action bar] Needs the addon"));

        // Rewriting veto to return 0 and reloading lets veins run again.
        write("addon/data/addon/function/veto.mcfunction", "return 0\n");
        run("reload");
        // Still one requires entry after the reload, so the list does not keep growing across
        // loads.
        assertEquals(meta, run("data get storage veinminer:meta"), "loaded ran again after the reload");
        run("player Steve break 3 -60 0", "ticks 2");
        // With nothing cancelling, breaking x 3 veins x 3..9, the seven blocks left: 0.
        assertEquals(0, left(), "returning 0 lets the vein run");
    }

    private Object migrateRuns() throws Exception {
        // The mod's classes are loaded by the game's class loader, so the static field runs is
        // read through that loader.
        return Class.forName("io.github.evmefen.veinminer.server.Migrate", true, c.getClass().getClassLoader()).getField("runs").get(null);
    }

    @Test
    void anOldWorldIsUpgradedOnceAndTheFirstOperatorIsTold() throws Exception {
        c = Launch.start("fabric", "server", dir);
        // Builds a 1.3.x world: its config and player-toggle objectives, an unrelated kills
        // objective, menu storage, and Steve toggled off. Steve joins once so the server knows
        // him.
        run("scoreboard objectives add veinminer.config dummy", "scoreboard players set max_blocks veinminer.config 32",
                "scoreboard players set ore.iron veinminer.config 0", "scoreboard objectives add veinminer.off dummy",
                "scoreboard players set Steve veinminer.off 1", "scoreboard objectives add kills dummy",
                "data modify storage veinminer:menu page set value 2", "player Steve join", "player Steve leave");
        // Stopping saves the world. The old pack is then written while the server is down, so the
        // next start finds a 1.3 pack.
        stop();
        write("Veinminer 1.3/data/veinminer/function/uninstall.mcfunction", "scoreboard players set #uninstalled kills 1\n");

        c = Launch.start("fabric", "server", dir);
        // This start ran the upgrade once.
        assertEquals(1, migrateRuns());
        String config = Files.readString(dir.resolve("config/veinminer.json"));
        // max_blocks 32 is carried over, and the ore.iron score of 0 becomes "iron": false.
        assertTrue(config.contains("\"max_blocks\": 32") && config.contains("\"iron\": false"), config);
        // The upgrade removed the veinminer objectives but kept kills.
        assertEquals("There are 1 objective(s): [kills]", run("scoreboard objectives list"));
        assertEquals("Storage veinminer:menu has the following contents: {}", run("data get storage veinminer:menu"));
        // The old pack is still listed as available, not enabled.
        assertTrue(run("datapack list").endsWith("There are 1 data pack(s) available: [file/Veinminer 1.3]"));
        // Steve's off flag was carried over, so his toggle turns veinminer on.
        assertTrue(run("player Steve join", "player Steve run veinminer").contains("Veinminer on for you"), "Steve was off");
        String told = "[Steve] Veinminer 2.0 replaced the Veinminer 1.3 data pack (file/Veinminer 1.3): its settings and player"
                + " toggles were carried over and the pack was disabled. You can delete the pack from the world's datapacks folder.";
        // Steve is not an operator, so he is not told.
        assertEquals(0, count(told), "not an operator");
        run("op Steve", "player Steve leave", "player Steve join", "player Steve leave", "player Steve join");
        // Once Steve is an operator, two more joins bring the message exactly once.
        assertEquals(1, count(told));
        stop();

        c = Launch.start("fabric", "server", dir);
        // Nothing is left to upgrade, so the counter reads 0 on this start.
        assertEquals(0, migrateRuns(), "a second start changes nothing");
        assertTrue(run("datapack list").endsWith("available: [file/Veinminer 1.3]"));
        // The toggle now turns Steve off, so "Veinminer on" must not appear.
        assertFalse(run("player Steve join", "player Steve run veinminer").contains("Veinminer on"), "Steve stays on");
    }
}
