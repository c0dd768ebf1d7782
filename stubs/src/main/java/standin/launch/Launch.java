// Stand-in for a mod loader's launcher: `java standin.launch.Launch <fabric|forge|neoforge>
// <server|client> [game folder]` reads the mods' metadata (fabric.mod.json, META-INF/mods.toml,
// META-INF/neoforge.mods.toml), boots Mixin with their configs for that side, then starts the
// loader's own part inside the game class loader. Console lines come from stdin; the process ends
// when the game stops.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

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
        // Lines are read on a thread of their own: the game may also stop by itself (the self test).
        Thread input = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isBlank()) continue;
                    c.run(line.trim());
                    if (line.trim().equals("stop")) break;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "Console input");
        input.setDaemon(true);
        input.start();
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
                    // Each entry must be a plain string and no entry is filtered by side, whereas
                    // Fabric Loader also takes {"config", "environment"} objects and leaves out
                    // configs meant for the other environment; an object entry here makes
                    // getAsString throw.
                    if (meta.has("mixins")) for (JsonElement e : meta.getAsJsonArray("mixins")) configs.add(e.getAsString());
                }
                main = "net.fabricmc.loader.impl.launch.FabricMain";
            }
            case "forge", "neoforge" -> {
                String meta = loader.equals("forge") ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml";
                for (URL u : Collections.list(parent.getResources(meta)))
                    for (Map<String, String> m : toml(u).getOrDefault("mixins", List.of())) configs.add(m.get("config"));
                main = loader.equals("forge") ? "net.minecraftforge.fml.loading.ForgeMain" : "net.neoforged.fml.loading.NeoForgeMain";
            }
            default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric, forge, neoforge)");
        }
        console = null;
        // Fabric Loader, Fabric API and Mod Menu are no part of a Forge or NeoForge install, nor NeoForge's loader of a Forge one.
        List<String> absent = switch (loader) {
            case "fabric" -> List.of();
            case "forge" -> List.of("net.fabricmc.", "com.terraformersmc.", "net.neoforged.fml.", "net.neoforged.neoforge.");
            default -> List.of("net.fabricmc.", "com.terraformersmc.");
        };
        GameClassLoader game = MixinLaunch.start(side.toUpperCase(Locale.ROOT), configs, absent);
        MixinLaunch.runMain(game, main, side, gameDir.toString());
        return console;
    }

    /** The `[[table]]` entries of a mods.toml, each its `key = value` lines (strings unquoted); top-level keys under "". */
    public static Map<String, List<Map<String, String>>> toml(URL url) {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        Map<String, String> current = new LinkedHashMap<>();
        tables.computeIfAbsent("", t -> new ArrayList<>()).add(current);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                // Only [[array table]] headers start a new entry; a single-bracket [table] header
                // is skipped, so its keys land in the entry before it, where the full TOML parser
                // FML uses would nest them under that table.
                if (line.startsWith("[[") && line.endsWith("]]")) {
                    current = new LinkedHashMap<>();
                    tables.computeIfAbsent(line.substring(2, line.length() - 2).strip(), t -> new ArrayList<>()).add(current);
                } else if (!line.startsWith("#") && line.contains("=")) {
                    String value = line.substring(line.indexOf('=') + 1).strip();
                    // A quoted value ends at the next quote with no escape handling, and an
                    // unquoted value keeps any trailing # comment; arrays, inline tables and
                    // multi-line strings come back as raw text rather than parsed as TOML would.
                    if (value.length() > 1 && value.startsWith("\"")) value = value.substring(1, value.indexOf('"', 1));
                    current.put(line.substring(0, line.indexOf('=')).strip(), value);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tables;
    }

    /** The classes under a mod's root that carry the annotation (a type descriptor), by the annotation's
     *  value: how FML finds a modId's @Mod class, reading class files without loading them. */
    public static Map<String, String> annotated(Path root, String annotation) throws IOException {
        Map<String, String> found = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return !descriptor.equals(annotation) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value")) found.put((String) value, name);
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        return found;
    }

    public static JsonElement read(URL url) {
        try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
