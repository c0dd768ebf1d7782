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

/** Shared helpers for the M4 scenes. */
final class M4 {
    private M4() {}

    /* Off: the scenes that need the pack fixtures ("hooks", "migrate") are skipped. */
    static boolean packFixtures() {
        return false;
    }

    /* True if the comma-separated scene list, or "all", names the scene; pack scenes need packFixtures(). */
    static boolean want(String scenes, String name) {
        if ((name.equals("hooks") || name.equals("migrate")) && !packFixtures()) return false;
        if (scenes.equals("all")) return true;
        for (String s : scenes.split(",")) if (s.trim().equals(name)) return true;
        return false;
    }

    /** Blank arena: stone floor, player placed, config and state reset. */
    static void arena() {
        Rig.clear();
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.f_50069_);
        Rig.player.m_6021_(Rig.base.m_123341_() + 4.5, Rig.base.m_123342_() + 1, Rig.base.m_123343_() + 9.5);
        Config.use(Rig.PLAIN);
        Tune.reset();
    }

    /** Lays the floor again and puts the player back on it, at rest. */
    static void park() {
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.f_50069_);
        Rig.player.m_6021_(Rig.base.m_123341_() + 4.5, Rig.base.m_123342_() + 1, Rig.base.m_123343_() + 9.5);
        Rig.player.m_20334_(0, 0, 0);
    }

    /** Runs a command as the server, true if it reported success. */
    static boolean run(MinecraftServer server, String command) {
        return run(server, server.m_129893_().m_81324_(), command);
    }

    /** Runs a command at {@code source}, true if it succeeded with a positive result. */
    static boolean run(MinecraftServer server, CommandSourceStack source, String command) {
        boolean[] ok = {false};
        server.m_129892_().m_230957_(source.m_81334_((ctx, success, result) -> {
            if (success && result > 0) ok[0] = true;
        }), command);
        return ok[0];
    }

    /** Runs a command, true if any of its results reported success. */
    static boolean ran(MinecraftServer server, String command) {
        boolean[] ok = {false};
        server.m_129892_().m_230957_(server.m_129893_().m_81324_()
                .m_81334_((ctx, success, result) -> ok[0] |= success), command);
        return ok[0];
    }

    static int count(Class<? extends Entity> type) {
        return Rig.level.m_45976_(type, Rig.box()).size();
    }

    /** Checks that a scene left no chains, displays or stray entities behind. */
    static void noLeak(String name) {
        Rig.eq(name + ": no chains left", 0L, Chain.count());
        Rig.eq(name + ": no tracked displays", 0L, Fx.liveCount());
        Rig.eq(name + ": no displays in the world", 0L, count(Display.class));
        /* Items, experience orbs and players are allowed to stay. */
        int other = 0;
        for (Entity e : Rig.level.m_45976_(Entity.class, Rig.box())) {
            if (!(e instanceof ItemEntity) && !(e instanceof ExperienceOrb) && e != Rig.player
                    && !(e instanceof ServerPlayer)) other++;
        }
        Rig.eq(name + ": no other entities", 0L, other);
    }

    /** Deletes a directory tree, deepest paths first. */
    static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path q : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(q);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies {@code from} over {@code to}, deleting {@code to} first. */
    static void copyTree(Path from, Path to) {
        deleteTree(to);
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                Path dst = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dst);
                } else {
                    Files.createDirectories(dst.getParent());
                    Files.copy(src, dst);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The workspace root, from the {@code veinminer.workspace} property. */
    static Path workspace() {
        return Path.of(System.getProperty("veinminer.workspace",
                "/home/dev/Projects/Minecraft Datapacks"));
    }
}
