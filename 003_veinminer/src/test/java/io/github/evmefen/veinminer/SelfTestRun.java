/*
 * Launches the client with three system properties and waits up to 60 seconds for it to quit. It
 * then parses selftest/results.json under dir into a map keyed by record name.
 */
package io.github.evmefen.veinminer;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.launch.GameConsole;
import standin.launch.Launch;

/**
 * The self test as the README starts it: the client with the veinminer.selftest properties, which
 * plays its steps and quits by itself. The properties are read in the game class loader, fresh at
 * each start, and cleared again so later starts in the same JVM run without the self test.
 */
final class SelfTestRun {
    private SelfTestRun() {
    }

    /** Runs it in dir/selftest and returns results.json's records by name (the whole file under ""). */
    static Map<String, JsonObject> run(String loader, Path dir, String mode, String scene) throws Exception {
        System.setProperty("veinminer.selftest", dir.resolve("selftest").toString());
        System.setProperty("veinminer.selftest.mode", mode);
        System.setProperty("veinminer.selftest.scene", scene);
        // The finally clears the properties even when the start throws or the 60-second wait
        // fails.
        try {
            GameConsole c = Launch.start(loader, "client", dir.resolve("run"));
            // assertTimeoutPreemptively runs awaitStop on another thread and fails the test if it
            // has not returned after 60 seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(60), c::awaitStop, "the client quits when it is done");
        } finally {
            System.clearProperty("veinminer.selftest");
            System.clearProperty("veinminer.selftest.mode");
            System.clearProperty("veinminer.selftest.scene");
        }
        // The file is read only after the wait, when the client has quit.
        JsonObject results = JsonParser.parseString(Files.readString(dir.resolve("selftest/results.json"))).getAsJsonObject();
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        byName.put("", results);
        // Each record is keyed by its name field. A later record with the same name replaces the
        // earlier one.
        results.getAsJsonArray("results").forEach(r -> byName.put(r.getAsJsonObject().get("name").getAsString(), r.getAsJsonObject()));
        return byName;
    }
}
