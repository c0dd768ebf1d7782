/*
 * Drives a client-side script against a separate server. It waits until the client is joined with
 * no screen open, then until it has haste, an iron pickaxe and coal ore at NEAR. It then starts
 * breaking that block and polls until the 4x4x4 region from (3,-60,2) to (6,-57,5) is all air,
 * counting display entities on each poll. The statics maxDisplays and sawStandIns carry what the
 * polling step saw to the later recording step. After a chat command it checks that no display
 * entities remain.
 */
package io.github.evmefen.veinminer.selftest;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * A client joined to a server. Waits for haste, an iron pickaxe and the coal in front, strikes the
 * coal, and watches the vein break on the server: the blocks gone, the block display stand-ins seen
 * and cleaned up again.
 */
final class MpHost {
    /**
     * This block lies inside the region blobGone checks (x 3..6, y -60..-57, z 2..5), on its z = 2
     * face.
     */
    private static final BlockPos NEAR = new BlockPos(4, -60, 2);
    private static int maxDisplays;
    private static boolean sawStandIns;

    private MpHost() {}

    private static void cmd(Minecraft mc, String line) {
        mc.player.connection.sendCommand(line);
    }

    private static boolean joined(Minecraft mc) {
        // A null integrated server means the client is on a remote server, not a single-player
        // world.
        return mc.player != null && mc.level != null && mc.getSingleplayerServer() == null && TestCompat.screen(mc) == null;
    }

    private static int standIns(Minecraft mc) {
        int n = 0;
        // Every Display entity in the client level is counted, not only block displays.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof Display) {
                n++;
            }
        }
        return n;
    }

    /** Whether the 4x4x4 coal blob in front of the player is all air. */
    private static boolean blobGone(Minecraft mc) {
        // Checks all 64 positions and returns false at the first one that is not air.
        for (int x = 3; x <= 6; x++) {
            for (int y = -60; y <= -57; y++) {
                for (int z = 2; z <= 5; z++) {
                    if (!mc.level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static Script build() {
        Script s = new Script();
        s.until("joined a server", 6000, MpHost::joined)
            .until("op, haste, pickaxe and the coal in view", 6000,
                mc -> mc.player.hasEffect(MobEffects.HASTE)
                        && mc.player.getMainHandItem().is(Items.IRON_PICKAXE)
                        && mc.level.getBlockState(NEAR).is(Blocks.COAL_ORE))
            .waitTicks(60)
            .run(mc -> SelfTest.record("mp ready", true, "haste, iron pickaxe, 64 coal in front"))
            .run(mc -> mc.gameMode.startDestroyBlock(NEAR, Direction.NORTH))
            .until("the vein to break on the server", 1200, mc -> {
                int n = standIns(mc);
                maxDisplays = Math.max(maxDisplays, n);
                // The flag stays set even if the displays are gone again before the region is
                // empty.
                sawStandIns |= n > 0;
                return blobGone(mc);
            })
            .waitTicks(60)
            .run(mc -> {
                SelfTest.record("mp vein broke", blobGone(mc), "64 blocks gone on this client");
                SelfTest.record("mp stand-ins reached the client", sawStandIns, "most block displays at once: " + maxDisplays);
                cmd(mc, "say vein done");
            })
            .waitTicks(60)
            .run(mc -> SelfTest.record("mp displays cleaned up", standIns(mc) == 0, standIns(mc) + " block displays left"))
            .waitTicks(300);
        return s;
    }
}
