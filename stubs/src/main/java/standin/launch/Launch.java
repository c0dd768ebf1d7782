// Stand-in for a mod loader's launcher: `java standin.launch.Launch <fabric|forge|neoforge> <server|client>
// [game folder]` reads the mods' metadata, boots Mixin with their configs for that side, then
// starts the loader's own part inside the game class loader. Console lines come from stdin.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Launch {
    /** The console of the game started last; set by the loader's part once the game runs. */
    public static volatile GameConsole console;

    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        String side = args.length > 1 ? args[1] : "server";
        Path dir = Path.of(args.length > 2 ? args[2] : "run").toAbsolutePath();
        GameConsole c = start(loader, side, dir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            c.run(line.trim());
            if (line.trim().equals("stop")) break;
        }
        c.awaitStop();
        System.exit(0);
    }

    /** Starts the loader's part of the game on the given side and returns its console. */
    public static GameConsole start(String loader, String side, Path gameDir) throws Exception {
        ClassLoader parent = Launch.class.getClassLoader();
        List<String> configs = new ArrayList<>();
        String main;
        switch (loader) {
            case "fabric" -> {
                for (URL u : Collections.list(parent.getResources("fabric.mod.json"))) {
                    JsonObject meta = read(u).getAsJsonObject();
                    if (meta.has("mixins")) for (JsonElement e : meta.getAsJsonArray("mixins")) configs.add(e.getAsString());
                }
                main = "net.fabricmc.loader.impl.launch.FabricMain";
            }
            default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric)");
        }
        console = null;
        GameClassLoader game = MixinLaunch.start(side.toUpperCase(Locale.ROOT), configs);
        MixinLaunch.runMain(game, main, side, gameDir.toString());
        return console;
    }

    public static JsonElement read(URL url) {
        try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
