/*
 * Optional break veto for self tests. wanted is true only when the veinminer.selftest property is
 * set and the scene is all or names claims, jdt or crash. allows lets a break through unless allow
 * is set and rejects it.
 */
package io.github.evmefen.veinminer.selftest;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Self-test stand-in for a claim mod: vetoes any break that {@link #allow} rejects.
 */
public final class BreakGuard {
    public static volatile BiPredicate<Level, BlockPos> allow;

    private BreakGuard() {
    }

    public static boolean wanted() {
        if (System.getProperty("veinminer.selftest") == null) {
            return false;
        }
        String scene = System.getProperty("veinminer.selftest.scene", "all");
        return scene.equals("all") || scene.contains("claims") || scene.contains("jdt") || scene.contains("crash");
    }

    public static boolean allows(Level level, BlockPos pos) {
        // Read once into a local, so a reset to null cannot land between the check and the call.
        BiPredicate<Level, BlockPos> a = allow;
        return a == null || a.test(level, pos);
    }
}
