/*
 * Server check shared by Forge-style loaders, each subclass naming its loader through loader().
 * System properties choose the self test's claims scene before start. The static BreakGuard.allow,
 * set by reflection, then decides whether a break is allowed. With a guard that refuses
 * everything, nothing breaks. With the guard cleared, the same strike veins all ten coal and
 * reports it on the action bar.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * A Forge-style loader's dedicated server as the README starts it: the mod loads and answers its
 * command, a sneaking player's pickaxe veins coal through that loader's break path, and a
 * claim-style BreakEvent veto (the self test's BreakGuard, selected as the self test selects it)
 * keeps the struck block and the vein. ForgeServerTest and NeoForgeServerTest run it, each in a JVM
 * of its own.
 */
abstract class ForgeStyleServerChecks {
    @TempDir
    Path dir;

    abstract String loader();

    /**
     * Sends the lines in order and keeps every reply line.
     */
    private static List<String> run(GameConsole c, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(c.run(line));
        return out;
    }

    /**
     * The last reply line holds the "N blocks" total.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    void startsTheModVeinsCoalAndStopsAtAClaim() throws Exception {
        // These properties must be set before start, since the self test and its scene are chosen
        // then.
        System.setProperty("veinminer.selftest", dir.resolve("selftest").toString());
        System.setProperty("veinminer.selftest.scene", "claims");
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        GameConsole c;
        try {
            c = Launch.start(loader(), "server", dir);
        } finally {
            System.setOut(out);
        }
        try {
            assertTrue(seen.toString().contains("Veinminer loaded (" + loader() + ")"), seen.toString());
            assertTrue(String.join("\n", c.run("veinminer status")).contains("max_blocks 64"));

            // BreakGuard is loaded by the game's class loader, so its static field is reached
            // through that loader.
            Field allow = Class.forName("io.github.evmefen.veinminer.selftest.BreakGuard", true, c.getClass().getClassLoader())
                    .getField("allow");
            // A guard that returns false for every level and position refuses every break.
            allow.set(null, (BiPredicate<Object, Object>) (level, pos) -> false);
            run(c, "veinminer set animation false", "fill 0 -60 0 1 -60 4 minecraft:coal_ore", "player Steve join 0 -60 -3",
                    "player Steve hold minecraft:iron_pickaxe", "player Steve sneak true", "player Steve break 0 -60 0", "ticks 2");
            // The fill covers x 0..1 × z 0..4, 2 × 5 = 10 blocks, and all ten remain.
            assertEquals("10 blocks", last(c.run("blocks 0 -60 0 1 -60 4")), "the claim keeps the block and the vein");

            // Null clears the guard, so the next break is no longer refused.
            allow.set(null, null);
            run(c, "player Steve break 0 -60 0", "ticks 2");
            assertEquals("0 blocks", last(c.run("blocks 0 -60 0 1 -60 4")));
            // Each of the ten veined blocks drops one coal item entity.
            assertEquals(10, c.run("entities").stream().filter(l -> l.endsWith(" 1 minecraft:coal")).count());
            assertTrue(String.join("\n", c.log()).contains("[Steve action bar] Veined 10 coal"));
        } finally {
            c.run("stop");
            c.awaitStop();
            // Clearing the properties in finally keeps them from reaching other tests that run in
            // this JVM.
            System.clearProperty("veinminer.selftest");
            System.clearProperty("veinminer.selftest.scene");
        }
    }
}
