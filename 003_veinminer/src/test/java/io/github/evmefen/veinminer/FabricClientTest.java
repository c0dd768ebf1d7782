/*
 * Launches a Fabric client in a temporary folder and drives it with console verbs such as modmenu,
 * click, scroll, type, hover, world and frame. Results are checked against the screen dump and the
 * saved config/veinminer.json. Dump lines read `kind "label" at x,y`, so regexes pull labels and
 * coordinates out of them to aim clicks. Reading the config right after each action shows that
 * edits are written immediately.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * The Fabric client as the README starts it: the settings page opened from Mod Menu, its pickers and
 * previews, the options screen, and a world's frame with a vein's stand-ins drawn by blocklook,
 * driven through the client's console verbs.
 */
class FabricClientTest {
    @TempDir
    Path dir;
    private GameConsole c;

    /**
     * c stays null if Launch.start threw, so there is nothing to stop.
     */
    @AfterEach
    void stop() {
        if (c != null) {
            c.run("stop");
            c.awaitStop();
        }
    }

    /**
     * Replies are dropped, and callers read state through screen() or config() instead.
     */
    private void run(String... lines) {
        for (String line : lines) c.run(line);
    }

    private String screen() {
        return String.join("\n", c.run("screen"));
    }

    /** The saved config, read as the mod reads it. */
    private JsonObject config() throws Exception {
        // Parsing fails if the file is missing, so this only works after the client has written
        // its config.
        return JsonParser.parseString(Files.readString(dir.resolve("config/veinminer.json"))).getAsJsonObject();
    }

    /** The client at its title screen, then the Veinminer page opened by Mod Menu's config button. */
    private void page() throws Exception {
        // Starting a new client per test keeps each test's config isolated in its own folder.
        c = Launch.start("fabric", "client", dir);
        run("modmenu veinminer");
    }

    @Test
    void modMenuOpensTheVeinminerPageWithItsGroupsAndRows() throws Exception {
        c = Launch.start("fabric", "client", dir);
        assertTrue(screen().startsWith("Screen \"Minecraft\" (TitleScreen)"), screen());
        run("modmenu veinminer");
        // The page is taller than the window, so eight dumps are collected, scrolling down five
        // steps after each, to bring every row into one text.
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            seen.addAll(c.run("screen"));
            run("scroll -5");
        }
        String page = String.join("\n", seen);
        assertTrue(page.startsWith("Screen \"Mod settings\" (ProfetSettingsScreen)"), page);
        for (String group : List.of("Veining", "Earth", "Your blocks", "Tools", "Ores")) {
            assertTrue(page.contains("text \"" + group + "\""), group);
        }
        for (String row : List.of("switch \"Sneak to vein: ON\"", "slider \"Most blocks: 64 blocks\"", "choice \"Loot lands: In front\"",
                "switch \"Dirt and grass: OFF\"", "button \"Pick blocks...\"", "button \"Pick tools...\"", "switch \"Ancient debris: ON\"")) {
            assertTrue(page.contains(row), row);
        }
    }

    @Test
    void eachEditSavesAtOnceAndCancelPutsTheOpeningValuesBack() throws Exception {
        page();
        run("click Sneak to vein");
        assertFalse(config().get("require_sneak").getAsBoolean());
        // Clicking 0.54 of the way along a 0..13 slider lands on step 7 (0.54 × 13 ≈ 7.02), which
        // saves 128.
        run("click Most blocks @ 0.54"); // step 7 of 0..13
        assertEquals(128, config().get("max_blocks").getAsInt());
        // "@ 1" clicks the far end of the choice control, which saves drops 1.
        run("scroll -2", "click Loot lands @ 1");
        assertEquals(1, config().get("drops").getAsInt());

        // the reset arrow on the slider's line puts that row alone back
        Matcher slider = Pattern.compile("slider \"Most blocks: 128 blocks\" at \\d+,(\\d+)").matcher(screen());
        assertTrue(slider.find());
        Matcher reset = Pattern.compile("button \"\u21BA\" at (\\d+)," + slider.group(1) + " ").matcher(screen());
        assertTrue(reset.find(), screen());
        // Clicks 7 right of the arrow's x and 10 below the row's y, inside the button. Only
        // max_blocks returns to 64, while require_sneak stays false.
        run("click " + (Integer.parseInt(reset.group(1)) + 7) + " " + (Integer.parseInt(slider.group(1)) + 10));
        assertEquals(64, config().get("max_blocks").getAsInt());
        assertFalse(config().get("require_sneak").getAsBoolean());

        // a preset starts from the defaults
        run("scroll 10", "click Everything");
        JsonObject cfg = config();
        assertEquals(128, cfg.get("max_blocks").getAsInt());
        assertTrue(cfg.get("require_sneak").getAsBoolean());
        assertEquals(0, cfg.get("drops").getAsInt());
        assertTrue(cfg.getAsJsonObject("groups").get("dirt").getAsBoolean());

        // Cancel restores the values from when the page opened. dirt had no entry then, so the key
        // is removed, not written as false.
        run("click Cancel");
        cfg = config();
        assertEquals(64, cfg.get("max_blocks").getAsInt());
        assertFalse(cfg.getAsJsonObject("groups").has("dirt"), cfg.toString());
        assertTrue(screen().startsWith("Screen \"Minecraft\" (TitleScreen)"));
    }

    @Test
    void blockPickerFindsAddsAndListsBlocksAndTags() throws Exception {
        page();
        run("scroll -8", "click Pick blocks", "type coal");
        String found = screen();
        assertTrue(found.startsWith("Screen \"Your blocks\" (BlockPickerScreen)"), found);
        // the first result name, below the search field
        Matcher first = Pattern.compile("text \"([^\"]+)\" at 85,").matcher(found);
        assertTrue(first.find());
        assertEquals("Coal Ore", first.group(1));
        // A bare "type" clears the search field, so the screen lists what was added.
        run("click Add", "type #minecraft:logs", "click Add", "type");
        String list = screen();
        assertTrue(list.contains("text \"Coal Ore\"") && list.contains("text \"Logs (tag)\""), list);
        // A split limit of -1 keeps the trailing empty part, so parts minus one counts the Remove
        // buttons: 2.
        assertEquals(2, list.split("button \"Remove\"", -1).length - 1, list);
        run("click Done", "scroll -2");
        String page = screen();
        assertTrue(page.contains("switch \"Coal Ore: ON\"") && page.contains("switch \"Logs (tag): ON\""), page);
        // Entries are saved in the order added, and tags keep their leading #.
        assertEquals("[\"minecraft:coal_ore\",\"#minecraft:logs\"]", config().get("custom_blocks").toString());
    }

    @Test
    void toolPickerAddsAToolShownOnTheToolsRow() throws Exception {
        page();
        run("scroll -11", "click Pick tools", "type pickaxe");
        Matcher first = Pattern.compile("text \"([^\"]+)\" at 85,").matcher(screen());
        assertTrue(first.find());
        assertEquals("Diamond Pickaxe", first.group(1));
        // Hovering the row shows what the tools row now veins.
        run("click Add", "click Done", "hover Pick tools");
        assertTrue(screen().contains("text \"Also veining: Diamond Pickaxe\""), screen());
        assertEquals("[\"minecraft:diamond_pickaxe\"]", config().get("custom_tools").toString());
    }

    @Test
    void hoveringARowOrPresetShowsItsPreviewAtEveryMoment() throws Exception {
        page();
        // Each pair is a row label to hover and the preview name that must show.
        for (String[] row : new String[][] {{"Sneak to vein", "sneak"}, {"Most blocks", "size"}, {"Everything", "preset.everything"}}) {
            run("hover " + row[0]);
            // Samples the preview five times, 27 ticks apart, so several moments of its animation
            // are checked. Each sample must draw more than 20 blits with no failure text.
            for (int i = 0; i < 5; i++) {
                String s = screen();
                assertTrue(s.contains("text \"" + row[1] + "\""), s);
                assertFalse(s.contains("Preview failed"), s);
                Matcher blits = Pattern.compile("drawn: \\d+ fills, (\\d+) blits").matcher(s);
                assertTrue(blits.find() && Integer.parseInt(blits.group(1)) > 20, s);
                run("ticks 27");
            }
        }
        run("scroll -6", "hover Dirt and grass");
        assertTrue(screen().contains("text \"group:dirt\""), screen());
    }

    @Test
    void veinminerScreenListsItsRowsAndSavesWhenClosed() throws Exception {
        c = Launch.start("fabric", "client", dir);
        // Opens the screen by class name, bypassing Mod Menu.
        run("open io.github.evmefen.veinminer.client.config.VeinminerScreen");
        String s = screen();
        for (String row : List.of("Sneak to vein: ON", "Most blocks: 64", "Corners count: ON", "Loot lands: In front", "Dirt and grass: OFF")) {
            assertTrue(s.contains("\"" + row + "\""), row + "\n" + s);
        }
        run("click Sneak to vein");
        assertTrue(config().get("require_sneak").getAsBoolean());
        run("click Done");
        assertFalse(config().get("require_sneak").getAsBoolean());
        assertTrue(screen().startsWith("Screen \"Minecraft\" (TitleScreen)"));
    }

    @Test
    void inAWorldThePickerAddsTheBlockLookedAtAndTheWorldsServerSaves() throws Exception {
        c = Launch.start("fabric", "client", dir);
        // "world" enters a world. Lines starting with "/" are game commands.
        run("world");
        assertEquals("No screen is open (in the world)", screen());
        // The player looks at a gold ore at z 3, so the picker has a block to add.
        run("/setblock 0 -60 3 minecraft:gold_ore", "/player Player look 0 -60 3", "modmenu veinminer", "scroll -8",
                "click Pick blocks", "type #minecraft:logs");
        assertTrue(screen().contains("text \"#minecraft:logs  2 blocks\""), screen());
        // Clearing the search brings back the "Add the block" button, which adds the gold ore the
        // player looks at.
        run("type", "click Add the block", "click Done");
        assertEquals("[\"minecraft:gold_ore\"]", config().get("custom_blocks").toString());
    }

    /**
     * A world on hold (tick freeze) with a coal vein at x 0, y -60, z 3..7, broken at z 3: the chain's
     * first stand sits on z 4, which the client holds; then z 5, beside it, is broken on the server.
     */
    private void standing() throws Exception {
        c = Launch.start("fabric", "client", dir);
        // Freezing ticks keeps the chain from advancing, so the frame shows the state right after
        // the first tick.
        run("world", "/tick freeze", "/fill 0 -60 3 0 -60 7 minecraft:coal_ore", "/player Player hold minecraft:iron_pickaxe",
                "/player Player sneak true", "/player Player break 0 -60 3", "/ticks 1", "/setblock 0 -60 5 minecraft:air");
    }

    @Test
    void aVeinsStandsAreDrawnAsBlocklookCopiesOfTheHeldBlocks() throws Exception {
        standing();
        List<String> frame = c.run("frame");
        // the copy at z 4 keeps its face to z 5 hidden, as the block was before z 5 went (Journal)
        assertTrue(frame.contains("  geometry solid_moving_block: 20 vertices around 0 -60 4"), frame.toString());
        assertTrue(frame.stream().noneMatch(l -> l.contains("coal_ore")), "Stand drew it, the stock item render did not");
        // that frame released the hold: the next change drops what was kept, so the face shows
        run("/setblock 0 -60 7 minecraft:air");
        // 24 vertices is all six faces.
        assertTrue(c.run("frame").contains("  geometry solid_moving_block: 24 vertices around 0 -60 4"));
        // After unfreezing, 100 ticks let the chain finish, and the frame then submits nothing.
        run("/tick unfreeze", "/ticks 100");
        assertTrue(c.run("frame").contains("Frame: 0 submitted"), "the finished chain's displays are gone from the client");
    }

    @Test
    void probeWritesItsReportCountingCopiesThatDifferFromTheTerrain() throws Exception {
        standing();
        ClassLoader game = c.getClass().getClassLoader();
        // Game classes load in the client's class loader, so Minecraft, its level and BlockPos are
        // reached by reflection.
        Object mc = Class.forName("net.minecraft.client.Minecraft", true, game).getMethod("getInstance").invoke(null);
        Object level = mc.getClass().getField("level").get(mc);
        Constructor<?> pos = Class.forName("net.minecraft.core.BlockPos", true, game).getConstructor(int.class, int.class, int.class);
        // z 4 and 6 read z 5 from the hold's Journal, z 7 is away from it, z 8 is air
        List<Object> cells = new ArrayList<>();
        // A cell for each of z 4, 6, 7 and 8.
        for (int z : new int[] {4, 6, 7, 8}) cells.add(pos.newInstance(0, -60, z));
        Method probe = Class.forName("io.github.evmefen.blocklook.Probe", true, game).getMethod("run", level.getClass(), List.class, Path.class);
        Path out = dir.resolve("probe/probe-board.json");
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The probe runs on the client thread through execute(). The future carries its result or
        // the reflection error back, and get() waits up to 10 seconds.
        mc.getClass().getMethod("execute", Runnable.class).invoke(mc, (Runnable) () -> {
            try {
                result.complete(probe.invoke(null, level, cells, out));
            } catch (ReflectiveOperationException e) {
                result.completeExceptionally(e);
            }
        });
        // Four cells: air at z 8 is skipped, leaving 3 states. z 7 matches exactly, and z 4 and z
        // 6 differ.
        assertEquals("Result[states=3, exact=1, differ=2, skipped=1]", result.get(10, TimeUnit.SECONDS).toString());
        JsonObject report = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals(2, report.get("differ").getAsInt());
        // The first cell, z 4, is reported as differ.
        assertEquals("differ", report.getAsJsonArray("cells").get(0).getAsJsonObject().get("result").getAsString());
    }
}
