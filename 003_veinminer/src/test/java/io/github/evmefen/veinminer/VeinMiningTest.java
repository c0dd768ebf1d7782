/*
 * Drives a Fabric server through console lines to check vein mining end to end. Each test sets the
 * shared console c, through world() or Launch.start directly, then runs settings and breaks as the
 * player Steve and advances ticks. It reads the outcome through blocks(), items(), hand(),
 * config() and log(), and all of these need c set first. stop() shuts the server down after every
 * test. Mod classes are reached by reflection through the class loader of c's class.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * A survival player breaking ore on the Fabric server, through the console verbs the README lists.
 * The vein: coal in a 2x1x5 body (10 blocks) at x 0..1, y -60, z 0..4, and two loose ores apart.
 */
class VeinMiningTest {
    /**
     * Each test gets a fresh directory. The server runs in it, so config/veinminer.json and the
     * player state land here, and the restart in playerCommandsToggleAndListBlocks reuses it.
     */
    @TempDir
    Path dir;
    private GameConsole c;

    @AfterEach
    void stop() {
        // c stays null when a test fails before any server starts, and then there is nothing to
        // stop.
        if (c != null) {
            c.run("stop");
            c.awaitStop();
        }
    }

    /**
     * Runs the lines in order and joins their outputs into one list.
     */
    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(c.run(line));
        return out;
    }

    /** Starts the server with the vein, the loose ores and Steve holding an iron pickaxe, sneaking. */
    private void world(String... settings) throws Exception {
        c = Launch.start("fabric", "server", dir);
        // Settings run before the world is built, so they are already in force for the first
        // break.
        run(settings);
        // The ten coal from the fill plus the two loose ores make the 12 blocks the counts below
        // start from. Steve sneaks because require_sneak gates the vein, as
        // capsAndGatesStopTheVein shows.
        run("fill 0 -60 0 1 -60 4 minecraft:coal_ore", "setblock 4 -60 0 minecraft:coal_ore", "setblock 4 -60 3 minecraft:coal_ore",
                "player Steve join 0 -60 -3", "player Steve hold minecraft:iron_pickaxe", "player Steve sneak true");
    }

    private List<String> blocks() {
        // The box x -3..6, y -62..-58, z -3..7 holds the vein, the loose ores and the stone row.
        // The last output line is the count (see the sand test), so it is dropped and only block
        // lines remain; air is not listed.
        List<String> out = run("blocks -3 -62 -3 6 -58 7");
        return out.subList(0, out.size() - 1);
    }

    private List<String> items(String item) {
        // Item entity lines end with the stack size and the item, so items("1 minecraft:coal")
        // counts single-coal stacks only.
        return run("entities").stream().filter(l -> l.startsWith("minecraft:item#") && l.endsWith(" " + item)).toList();
    }

    private String hand() {
        // The first inventory line is the held tool, and it ends with damage as used/max.
        return run("player Steve inventory").get(0);
    }

    private String config() throws Exception {
        return java.nio.file.Files.readString(dir.resolve("config/veinminer.json"));
    }

    private String log() {
        return String.join("\n", c.log());
    }

    @Test
    void instantVeinBreaksTheConnectedBodyWithItsLootInPlace() throws Exception {
        world("veinminer set animation false");
        run("player Steve break 0 -60 0", "ticks 2");
        // Only the two loose ores survive, because they do not touch the body.
        assertEquals(List.of("4 -60 0 minecraft:coal_ore", "4 -60 3 minecraft:coal_ore"), blocks());
        List<String> coal = items("1 minecraft:coal");
        assertEquals(10, coal.size());
        // Each drop sits at the centre of the block it came from: x and z end in .50 and y is -60
        // + 0.5. There is one drop per body block.
        for (String l : coal) assertTrue(l.matches(".* at [01]\\.50 -59\\.50 [0-4]\\.50 1 minecraft:coal"), l);
        // Ten damage means one per broken block, the struck one included.
        assertTrue(hand().endsWith("(damage 10/250)"), hand());
        assertTrue(log().contains("[Steve action bar] Veined 10 coal"));
    }

    @Test
    void lootAtTheFeetAndNoWearWhenSoSet() throws Exception {
        world("veinminer set animation false", "veinminer set drops 1", "veinminer set durability false");
        run("player Steve break 0 -60 0", "ticks 2");
        List<String> coal = items("1 minecraft:coal");
        assertEquals(10, coal.size());
        // drops 1 sends every drop to Steve's feet, which is 0.50 -60.00 -2.50 for a join at 0 -60
        // -3.
        for (String l : coal) assertTrue(l.contains(" at 0.50 -60.00 -2.50 "), l);
        // With durability false only the struck block wears the pickaxe, so the damage is 1.
        assertTrue(hand().endsWith("(damage 1/250)"), hand());
    }

    @Test
    void animatedChainShowsDisplaysThenLandsTheLoot() throws Exception {
        world();
        // Three ticks into the animated chain, an item display tagged veinminer.fx is already out.
        run("player Steve break 0 -60 0", "ticks 3");
        assertTrue(run("entities").stream().anyMatch(l -> l.startsWith("minecraft:item_display#") && l.contains("veinminer.fx")));
        // Fx lives in the game's class loader, so it is found and its live collection is read
        // through reflection.
        Object live = Class.forName("io.github.evmefen.veinminer.server.Fx", true, c.getClass().getClassLoader()).getMethod("live").invoke(null);
        // No live display may be saved with the world.
        for (Object d : (java.util.Collection<?>) live) assertFalse((boolean) d.getClass().getMethod("shouldBeSaved").invoke(d));
        // After 300 ticks the chain is over: the displays are gone, and the loot and wear match
        // the instant case.
        run("ticks 300");
        assertEquals(2, blocks().size());
        assertTrue(run("entities").stream().noneMatch(l -> l.contains("_display#")));
        assertEquals(10, items("1 minecraft:coal").size());
        assertTrue(hand().endsWith("(damage 10/250)"), hand());
    }

    @Test
    void animatedChainHoldsTheSandItWillBreak() throws Exception {
        world("veinminer set groups.sand true");
        // The ten-sand column stands on stone at y -61 and reaches y -51. It is broken from its
        // bottom block with a shovel.
        run("setblock 6 -61 0 minecraft:stone", "fill 6 -60 0 6 -51 0 minecraft:sand", "ticks 3", "player Steve hold minecraft:iron_shovel", "player Steve break 6 -60 0", "ticks 300");
        assertEquals(1, run("blocks 6 -60 0 6 -50 0").size()); // only the count: no sand fell and landed
        assertEquals(10, items("1 minecraft:sand").size());
    }

    @Test
    void capsAndGatesStopTheVein() throws Exception {
        // After the capped vein, each later break here removes only its struck block, so the count
        // falls by one from 12 - 4.
        world("veinminer set animation false", "veinminer set max_blocks 4");
        run("player Steve break 0 -60 0", "ticks 2");
        assertEquals(12 - 4, blocks().size(), "max_blocks 4 caps the vein");
        run("player Steve sneak false", "player Steve break 1 -60 4", "ticks 2");
        assertEquals(12 - 5, blocks().size(), "require_sneak: only the struck block");
        run("player Steve sneak true", "veinminer set groups.coal false", "player Steve break 1 -60 3", "ticks 2");
        assertEquals(12 - 6, blocks().size(), "a group switched off");
        // groups.coal is switched back on first, so that creative mode is the only gate left.
        run("veinminer set groups.coal true", "gamemode creative Steve", "player Steve break 0 -60 4", "ticks 2");
        assertEquals(12 - 7, blocks().size(), "creative mode");
        // Survival is restored first, so the shovel is the only gate left.
        run("gamemode survival Steve", "player Steve hold minecraft:iron_shovel", "player Steve break 0 -60 3", "ticks 2");
        assertEquals(12 - 8, blocks().size(), "a shovel on ore");
    }

    @Test
    void blockEntitiesStartNothingAndDiagonalReachesCorners() throws Exception {
        world("veinminer set animation false", "veinminer set diagonal false");
        // Chests are added to the list first. That way it is the block entity, not a missing
        // entry, that keeps the other two chests.
        run("veinminer add minecraft:chest", "fill 0 -60 -1 2 -60 -1 minecraft:chest", "player Steve break 0 -60 -1", "ticks 2");
        assertEquals(2, blocks().stream().filter(l -> l.endsWith("minecraft:chest")).count(), "a block with a block entity");
        // Clearing x -2..2, z -2..-1 removes the chests. The ore at 2,-59,1 then touches the body
        // only across an edge or a corner (1,-60,1 and 1,-60,0), never a face.
        run("fill -2 -60 -2 2 -60 -1 minecraft:air", "setblock 2 -59 1 minecraft:coal_ore");
        run("player Steve break 0 -60 0", "ticks 2");
        assertTrue(blocks().contains("2 -59 1 minecraft:coal_ore"), "diagonal off leaves the corner block");
        // The body is refilled because the previous break took all of it.
        run("veinminer set diagonal true", "fill 0 -60 0 1 -60 4 minecraft:coal_ore", "player Steve break 0 -60 0", "ticks 2");
        assertFalse(blocks().contains("2 -59 1 minecraft:coal_ore"), "diagonal on reaches it");
    }

    @Test
    void playerCommandsToggleAndListBlocks() throws Exception {
        world("veinminer set animation false");
        // The player's toggle replies with its new state, and this first call turns vein mining
        // off.
        assertTrue(String.join("\n", run("player Steve run veinminer")).contains("off"));
        run("player Steve break 0 -60 0", "ticks 2");
        // 11 is the twelve blocks less the struck one.
        assertEquals(11, blocks().size(), "toggled off: only the struck block");
        stop();
        c = Launch.start("fabric", "server", dir);
        // The second server uses the same directory but places no loose ores. So 9 is the ten
        // refilled coal less the struck block, which shows the toggle was kept across the restart.
        run("fill 0 -60 0 1 -60 4 minecraft:coal_ore", "player Steve join 0 -60 -3", "player Steve hold minecraft:iron_pickaxe",
                "player Steve sneak true", "player Steve break 0 -60 0", "ticks 2");
        assertEquals(9, blocks().size(), "still off after a restart");
        assertTrue(String.join("\n", run("player Steve run veinminer")).contains("on"));

        // The row of ten stone below the coal makes 9 + 10 blocks; less the struck stone, that
        // gives 18.
        run("fill 0 -61 0 1 -61 4 minecraft:stone", "player Steve break 0 -61 0", "ticks 2");
        assertEquals(18, blocks().size(), "stone is in no group");
        assertTrue(String.join("\n", run("veinminer add minecraft:stone")).contains("added minecraft:stone"));
        // With stone listed, breaking the next stone veins the nine left, which brings the count
        // back to the 9 coal.
        run("player Steve break 1 -61 0", "ticks 2");
        assertEquals(9, blocks().size(), "stone veins once added");
        assertTrue(String.join("\n", run("veinminer remove minecraft:stone")).contains("removed"));
        assertFalse(String.join("\n", run("veinminer add nosuchblock")).contains("added"));
        // Run as Steve, who is not op yet, the add is refused.
        assertFalse(String.join("\n", run("player Steve run veinminer add minecraft:dirt")).contains("added"), "no permission");

        // Once Steve is op, add without an id takes the block he looks at, and tool add takes the
        // item he holds.
        run("op Steve", "setblock 0 -60 -1 minecraft:clay", "player Steve look 0 -60 -1");
        assertTrue(String.join("\n", run("player Steve run veinminer add")).contains("added minecraft:clay"), "the block looked at");
        run("player Steve hold minecraft:stick");
        assertTrue(String.join("\n", run("player Steve run veinminer tool add")).contains("minecraft:stick"), "the held item");
        // A tool addition is written to config/veinminer.json at once, as the custom_tools list.
        assertTrue(config().contains("\"custom_tools\": [\"minecraft:stick\"]"), config());
        assertTrue(String.join("\n", run("veinminer tool remove minecraft:stick")).contains("minecraft:stick"));
        assertFalse(config().contains("minecraft:stick"));
    }

    /** Registers a listener on one of the mod's event registries, inside the game's class loader. */
    private void listen(String registry, String type, java.lang.reflect.InvocationHandler handler) throws Exception {
        // The listener type is nested in VeinminerEvents ($ plus the type name) and the registry
        // is a static field. register takes Object, so the proxy needs no listener type at compile
        // time.
        ClassLoader game = c.getClass().getClassLoader();
        Class<?> events = Class.forName("io.github.evmefen.veinminer.api.VeinminerEvents", true, game);
        Class<?> listener = Class.forName("io.github.evmefen.veinminer.api.VeinminerEvents$" + type, true, game);
        Object reg = events.getField(registry).get(null);
        // The proxy is made in the game's loader, so it implements that loader's listener
        // interface.
        Object proxy = Proxy.newProxyInstance(game, new Class<?>[]{listener}, handler);
        reg.getClass().getMethod("register", Object.class).invoke(reg, proxy);
    }

    @Test
    void eventsVetoAndReportVeinsAndAnotherVeinModIsWarnedAbout() throws Exception {
        world("veinminer set animation false");
        Class<?> conflicts = Class.forName("io.github.evmefen.veinminer.server.Conflicts", true, c.getClass().getClassLoader());
        assertEquals(List.of("veinmining"), conflicts.getMethod("present").invoke(null), "the test classes carry a mod id veinmining");
        boolean[] veto = {true};
        List<Object> broken = new ArrayList<>();
        // The BeforeVein proxy answers veto from veto[0], so the test can flip it between breaks.
        // It answers equals by identity and every other call with 0.
        listen("BEFORE_VEIN", "BeforeVein", (p, m, a) -> m.getName().equals("veto") ? veto[0] : m.getName().equals("equals") ? p == a[0] : 0);
        listen("AFTER_VEIN", "AfterVein", (p, m, a) -> {
            // The fifth argument of after is the count of blocks broken besides the struck one.
            if (m.getName().equals("after")) broken.add(a[4]);
            return m.getName().equals("equals") ? p == a[0] : null;
        });
        run("player Steve break 0 -60 0", "ticks 2");
        // With the veto on, only the struck block breaks: 12 - 1.
        assertEquals(11, blocks().size(), "a veto stops the vein");
        veto[0] = false;
        run("player Steve break 1 -60 0", "ticks 2");
        // With the veto off, the nine left in the body break and only the two loose ores remain.
        // AFTER_VEIN fired once, for this vein only, with 8.
        assertEquals(2, blocks().size());
        assertEquals(List.of(8), broken, "AFTER_VEIN hears how many the vein broke besides the struck block");
    }
}
