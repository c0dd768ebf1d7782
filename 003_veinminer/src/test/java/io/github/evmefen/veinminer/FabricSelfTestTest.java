/*
 * Runs the self test on a Fabric client through SelfTestRun.run(loader, folder, mode, scene). That
 * call returns the records of results.json by name, with "" holding the run's own data such as the
 * loader. The tests check which records appear, in order, and that each passed. The smoke scene
 * also saves frames under selftest/frames.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The self test on the Fabric client (SelfTestRun): driven each client tick and frame by the mod's
 * MinecraftMixin, it records its checks in results.json and quits.
 */
class FabricSelfTestTest {
    @TempDir
    Path dir;

    @Test
    void bootModeRecordsTheTitleScreenAndQuits() throws Exception {
        Map<String, JsonObject> r = SelfTestRun.run("fabric", dir, "boot", "all");
        assertEquals("fabric", r.get("").get("loader").getAsString());
        // Boot mode writes only the run record and "boot".
        assertEquals(List.of("", "boot"), List.copyOf(r.keySet()), "one record");
        assertTrue(r.get("boot").get("pass").getAsBoolean(), r.get("").toString());
    }

    @Test
    void theSmokeSceneMakesAWorldAndWritesAFrame() throws Exception {
        Map<String, JsonObject> r = SelfTestRun.run("fabric", dir, "full", "smoke");
        assertEquals(List.of("", "boot", "world loaded", "mod loaded", "player alive"), List.copyOf(r.keySet()), r.get("").toString());
        // Only check records carry "pass", and the run record is skipped.
        for (JsonObject record : r.values()) if (record.has("pass")) assertTrue(record.get("pass").getAsBoolean(), record.toString());
        BufferedImage frame = ImageIO.read(dir.resolve("selftest/frames/smoke/f000.png").toFile());
        // The saved frame is 854 pixels wide.
        assertEquals(854, frame.getWidth());
    }
}
