package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Fx;
import io.github.evmefen.veinminer.server.Tune;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_3222;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Shared helpers for the scene classes: scene selection, the arena, command runs,
 * leak checks and file tree copying.
 */
final class M4 {
    private M4() {}

    /** Pack-fixture coverage is off. */
    static boolean packFixtures() {
        return false;
    }

    /** Whether the comma-separated scene list (or "all") selects the scene. Hooks
     *  and migrate additionally need pack fixtures. */
    static boolean want(String scenes, String name) {
        if ((name.equals("hooks") || name.equals("migrate")) && !packFixtures()) return false;
        if (scenes.equals("all")) return true;
        for (String s : scenes.split(",")) if (s.trim().equals(name)) return true;
        return false;
    }

    static void arena() {
        // a stone floor with the player on it and the plain config
        Rig.clear();
        Rig.cube(0, 0, 0, 12, 1, 12, class_2246.field_10340);
        Rig.player.method_5859(Rig.base.method_10263() + 4.5, Rig.base.method_10264() + 1,
                Rig.base.method_10260() + 9.5);
        Config.use(Rig.PLAIN);
        // no tune left behind by the scene before
        Tune.reset();
    }

    /** Like {@link #arena} but without clearing the area or resetting the config;
     *  also stops the player's motion. */
    static void park() {
        Rig.cube(0, 0, 0, 12, 1, 12, class_2246.field_10340);
        Rig.player.method_5859(Rig.base.method_10263() + 4.5, Rig.base.method_10264() + 1,
                Rig.base.method_10260() + 9.5);
        Rig.player.method_18800(0, 0, 0);
    }

    /** Runs the command from the server's source; true if it succeeded with a positive result. */
    static boolean run(MinecraftServer server, String command) {
        return run(server, server.method_3739().method_9217(), command);
    }

    /** Same, from the given source. */
    static boolean run(MinecraftServer server, class_2168 source, String command) {
        boolean[] ok = {false};
        var dispatcher = server.method_3734();
        dispatcher.method_44252(source.method_9231((s, r) -> { if (s && r > 0) ok[0] = true; }), command);
        return ok[0];
    }

    /** True if the command succeeded, whatever its result value. */
    static boolean ran(MinecraftServer server, String command) {
        boolean[] ok = {false};
        var dispatcher = server.method_3734();
        dispatcher.method_44252(server.method_3739().method_9217().method_9231((s, r) -> ok[0] |= s), command);
        return ok[0];
    }

    static int count(Class<? extends class_1297> type) {
        return Rig.level.method_18467(type, Rig.box()).size();
    }

    /** No vein state and no leftover display entity after an operation. */
    static void noLeak(String name) {
        Rig.eq(name + ": no chains left", 0L, Chain.count());
        Rig.eq(name + ": no tracked displays", 0L, Fx.liveCount());
        Rig.eq(name + ": no displays in the world", 0L, count(class_8113.class));
        // anything besides items, experience orbs and players counts as a leak
        int other = 0;
        for (var e : Rig.level.method_18467(class_1297.class, Rig.box()))
            if (!(e instanceof class_1542) && !(e instanceof class_1303) && e != Rig.player && !(e instanceof class_3222))
                other++;
        Rig.eq(name + ": no other entities", 0L, other);
    }

    static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copyTree(Path from, Path to) {
        deleteTree(to);
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                Path dst = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) Files.createDirectories(dst);
                else {
                    Files.createDirectories(dst.getParent());
                    Files.copy(src, dst);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Root for workspace artifacts, from the veinminer.workspace property. */
    static Path workspace() {
        return Path.of(System.getProperty("veinminer.workspace", "/home/player/Projects/Minecraft Datapacks"));
    }
}
