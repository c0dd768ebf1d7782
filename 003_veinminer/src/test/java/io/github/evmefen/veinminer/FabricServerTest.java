/*
 * Starts the Fabric dedicated server in a temporary folder and checks its console replies and
 * config/veinminer.json. Each test starts and stops its own server, so each sees only its own
 * folder.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * The Fabric dedicated server as the README starts it: console lines in, what the server printed out.
 */
class FabricServerTest {
    @TempDir
    Path dir;

    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    private String config() throws Exception {
        return Files.readString(dir.resolve("config/veinminer.json"));
    }

    @Test
    void startsWithTheModAndWritesTheConfigFromItsTemplate() throws Exception {
        // The load line is printed while starting, so output is captured only around start and
        // restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        GameConsole c;
        try {
            c = Launch.start("fabric", "server", dir);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("Veinminer loaded (fabric)"), seen.toString());
        // The first start writes the config from its template, with max_blocks 64.
        assertTrue(config().contains("\"max_blocks\": 64"), config());
        c.run("stop");
        c.awaitStop();

        // Editing the file while the server is down shows that the next start reads the value from
        // the file: 48.
        Files.writeString(dir.resolve("config/veinminer.json"), config().replace("\"max_blocks\": 64", "\"max_blocks\": 48"));
        c = Launch.start("fabric", "server", dir);
        assertTrue(text(c.run("veinminer status")).contains("max_blocks 48"));
        c.run("stop");
        c.awaitStop();
    }

    @Test
    void setSavesGoodValuesAndRefusesBadOnes() throws Exception {
        GameConsole c = Launch.start("fabric", "server", dir);
        assertEquals(List.of("Veinminer: max_blocks = 32"), c.run("veinminer set max_blocks 32"));
        assertTrue(config().contains("\"max_blocks\": 32"));
        // A bad number is refused, and the saved value stays 32.
        assertTrue(text(c.run("veinminer set max_blocks abc")).contains("must be a whole number"));
        // An unknown key is refused, and the saved value stays 32.
        assertTrue(text(c.run("veinminer set nosuchkey 1")).startsWith("Unknown key nosuchkey"));
        assertTrue(config().contains("\"max_blocks\": 32"));
        assertTrue(text(c.run("veinminer status")).contains("max_blocks 32"));
        c.run("stop");
        c.awaitStop();
    }

    @Test
    void reloadTuneAndStop() throws Exception {
        GameConsole c = Launch.start("fabric", "server", dir);
        assertTrue(text(c.run("veinminer reload")).contains("reloaded"));
        // With no arguments, tune prints the current values. Setting arc then prints them all with
        // the change.
        assertEquals(List.of("Veinminer tune: delay_k 1.0, arc 1.0, squash 1.0"), c.run("veinminer tune"));
        assertEquals(List.of("Veinminer tune: delay_k 1.0, arc 1.5, squash 1.0"), c.run("veinminer tune arc 1.5"));
        assertTrue(text(c.run("nosuchcommand")).contains("Unknown or incomplete command"));
        assertEquals(List.of("Stopping the server"), c.run("stop"));
        c.awaitStop();
        // After awaitStop, "Stopping the server" is the last line of the log.
        assertTrue(text(c.log()).endsWith("Stopping the server"));
    }
}
