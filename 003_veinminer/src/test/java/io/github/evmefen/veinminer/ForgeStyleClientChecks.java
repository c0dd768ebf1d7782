/*
 * Client checks shared by Forge-style loaders, each subclass naming its loader through loader().
 * One test runs the self test's boot mode, and the other opens the Veinminer page from the mods
 * list. The page must show the mod's version and its sneak row.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * A Forge-style loader's client as the README starts it: the mods list's config button (the console's
 * `mods`) opens the Veinminer page in the Profet Settings hub, with the mod's version from that
 * loader; and the self test's boot mode (SelfTestRun). ForgeClientTest and NeoForgeClientTest run
 * it, each in a JVM of its own.
 */
abstract class ForgeStyleClientChecks {
    @TempDir
    Path dir;

    /**
     * The loader name passed to Launch and SelfTestRun, and compared with the loader recorded in
     * results.json.
     */
    abstract String loader();

    @Test
    void theSelfTestsBootModeRecordsTheTitleScreenAndQuits() throws Exception {
        Map<String, JsonObject> r = SelfTestRun.run(loader(), dir, "boot", "all");
        assertEquals(loader(), r.get("").get("loader").getAsString());
        assertTrue(r.get("boot").get("pass").getAsBoolean(), r.get("").toString());
    }

    @Test
    void theModsListOpensTheVeinminerPage() throws Exception {
        GameConsole c = Launch.start(loader(), "client", dir);
        try {
            c.run("mods veinminer");
            String page = String.join("\n", c.run("screen"));
            assertTrue(page.startsWith("Screen \"Mod settings\" (ProfetSettingsScreen)"), page);
            assertTrue(page.contains("text \"Veinminer 2.0.0\""), page);
            assertTrue(page.contains("switch \"Sneak to vein: ON\""), page);
        } finally {
            c.run("stop");
            c.awaitStop();
        }
    }
}
