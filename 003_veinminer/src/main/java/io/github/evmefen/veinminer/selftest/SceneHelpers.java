/*
 * Static helpers used by the self-test scenes; they act through Rig's shared level, player, base
 * position and box. The scene filter, arena set-up, command runners, entity counts and the leak
 * check run on the server side. The file-tree helpers wrap IO failures as IllegalStateException,
 * so a scene fails rather than carrying on.
 */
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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;

/**
 * Helpers shared by the scenes: the arena, running commands, counting entities, the leak check
 * and copying or deleting file trees.
 */
final class SceneHelpers {

    private SceneHelpers() {
    }

    /** Whether the pack fixtures are present; always true. */
    static boolean packFixtures() {
        // "hooks" and "migrate" are gated on this in want().
        return true;
    }

    /** Whether {@code name} was asked for: a comma-separated list from {@code veinminer.scenes} or "all". */
    static boolean want(String scenes, String name) {
        // "hooks" and "migrate" need the pack fixtures.
        if ((name.equals("hooks") || name.equals("migrate")) && !packFixtures()) return false;
        // "all" wins over any list, but still only after the pack-fixture gate above.
        if (scenes.equals("all")) return true;
        // Names are trimmed, so "a, b" works. Matching is exact and case-sensitive.
        for (String s : scenes.split(",")) {
            // An empty entry, as from "a,,b", matches no scene name.
            if (s.trim().equals(name)) return true;
        }
        return false;
    }

    /**
     * Clears the area, lays a stone pad, puts the player on it, and resets the config and the
     * tuning.
     */
    static void arena() {
        Rig.clear();
        // Laid after the clear, so the pad is not wiped by it.
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
        // The player stands on top of the one-high pad, at the centre of block (4, 9) from base.
        Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);
        // The plain config and reset tuning make each scene start from the same settings, whatever
        // the last scene changed.
        Config.use(Rig.PLAIN);
        Tune.reset();
    }

    /** Puts the player back on the stone pad and stops its motion. */
    static void park() {
        // Unlike arena(), this leaves the area, the config and the tuning as they are.
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
        Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);
        // Without zeroing the motion, a player teleported mid-fall would carry its speed into the
        // next step.
        Rig.player.setDeltaMovement(0, 0, 0);
    }

    // ------------------------------------------------------------- commands

    /** Run a command and report whether it succeeded with a positive result. */
    static boolean run(MinecraftServer server, String command) {
        // Output is suppressed so the test's commands do not flood chat or the log.
        return run(server, server.createCommandSourceStack().withSuppressedOutput(), command);
    }

    /**
     * Run a command with the given source, such as a permission level or the fake player's own
     * state, and report whether it succeeded with a positive result.
     */
    static boolean run(MinecraftServer server, CommandSourceStack source, String command) {
        // A one-element array because the callback lambda can capture only effectively final
        // locals.
        boolean[] ok = {false};
        server.getCommands().performPrefixedCommand(
                source.withCallback((success, result) -> {
                    // A success with result 0 counts as a failure here; ran() accepts it.
                    if (success && result > 0) {
                        ok[0] = true;
                    }
                }), command);
        // ok is read right after the call, so only a callback that ran during
        // performPrefixedCommand counts.
        return ok[0];
    }

    /** True if the command's callback reports success at all (for "finished but changed nothing"). */
    static boolean ran(MinecraftServer server, String command) {
        boolean[] ok = {false};
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput()
                        .withCallback((success, result) -> ok[0] |= success), command);
        return ok[0];
    }

    // -------------------------------------------------------------- measure

    static int count(Class<? extends Entity> type) {
        // Only entities inside Rig's box count, so entities outside the arena never affect a
        // result.
        return Rig.level.getEntitiesOfClass(type, Rig.box()).size();
    }

    /**
     * Everything the last scene left behind must be gone: no chains, no tracked displays, no
     * display entities, and no entities other than items, experience orbs and players.
     */
    static void noLeak(String name) {
        // Each check is recorded on its own, so one leak does not hide the others.
        Rig.eq(name + ": no chains left", 0L, Chain.count());
        Rig.eq(name + ": no tracked displays", 0L, Fx.liveCount());
        Rig.eq(name + ": no displays in the world", 0L, count(Display.class));
        int other = 0;
        for (Entity e : Rig.level.getEntitiesOfClass(Entity.class, Rig.box())) {
            // The fake player is excluded by identity, and any other ServerPlayer by type.
            if (!(e instanceof ItemEntity) && !(e instanceof ExperienceOrb) && e != Rig.player
                    && !(e instanceof ServerPlayer)) {
                // Anything else counts, such as a falling block entity or a mob.
                other++;
            }
        }
        Rig.eq(name + ": no other entities", 0L, other);
    }

    // --------------------------------------------------------------- util

    static void deleteTree(Path dir) {
        // A missing directory is not an error: there is nothing to delete.
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parent directories, so each directory is
            // empty when it is deleted.
            Iterable<Path> all = walk.sorted(Comparator.reverseOrder())::iterator;
            for (Path q : all) {
                Files.delete(q);
            }
        } catch (IOException e) {
            // A failure part way through leaves a partly deleted tree.
            throw new IllegalStateException(e);
        }
    }

    static void copyTree(Path from, Path to) {
        // The target is deleted first because Files.copy throws when the target file already
        // exists. This also removes stale files.
        deleteTree(to);
        try (Stream<Path> walk = Files.walk(from)) {
            // Files.walk lists the start first and parents before children.
            Iterable<Path> all = walk::iterator;
            for (Path src : all) {
                // Resolving the relative path as a string lets the source and target lie on
                // different file systems.
                Path dst = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dst);
                } else {
                    Files.createDirectories(dst.getParent());
                    // If from does not exist, the walk throws and the call fails after to has
                    // already been deleted.
                    Files.copy(src, dst);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The directory that holds the pack workspaces: the {@code veinminer.workspace} property, or a
     * default path.
     */
    static Path workspace() {
        // The veinminer.workspace property, when set, overrides the default path.
        return Path.of(System.getProperty("veinminer.workspace", "/home/dev/Projects/Minecraft Datapacks"));
    }

}
