package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Watch mode: builds a stone stage with ore veins in a wall and hands the
 *  player a set of pickaxes to mine them with. */
final class Demo {
    private Demo() {
    }

    static void build(MinecraftServer server) {
        Rig.begin(server);
        // the demo runs on the default settings, not the user's file
        Config.use(Config.Values.DEFAULTS);
        Rig.player.setShiftKeyDown(false);
        // The corner is 14 back on x and z and 16 up, so the 30-block floor runs from 14 behind
        // the player to 15 ahead on x.
        BlockPos o = Rig.player.blockPosition().offset(-14, 16, -14);
        // a stone floor with the space above it cleared, then a stone wall along one side
        for (int x = 0; x < 30; x++) {
            for (int z = 0; z < 18; z++) {
                set(o.offset(x, 0, z), Blocks.STONE);
                for (int y = 1; y < 12; y++) {
                    set(o.offset(x, y, z), Blocks.AIR);
                }
            }
        }
        // The wall fills z 0 to 4 and y 1 to 8 across the full width; vein() puts ore only in its
        // z 2 to 4 part.
        for (int x = 0; x < 30; x++) {
            for (int y = 1; y < 9; y++) {
                for (int z = 0; z < 5; z++) {
                    set(o.offset(x, y, z), Blocks.STONE);
                }
            }
        }
        // The block is looked up by id so the demo still builds when it isn't registered; AIR then
        // marks it absent and its vein is skipped.
        Block vib = BuiltInRegistries.BLOCK.getOptional(
                        Identifier.fromNamespaceAndPath("immersiveores", "vibranium_ore"))
                .orElse(Blocks.AIR);
        // Veins are centred at x 3.5, 10.5, 17.5 and 25.5 at height 4.5; where two meet, the later
        // one overwrites the earlier.
        vein(o, 3.5, 4.5, Blocks.COAL_ORE, 30);
        vein(o, 10.5, 4.5, Blocks.IRON_ORE, 12);
        vein(o, 17.5, 4.5, Blocks.COAL_ORE, 80);
        if (vib != Blocks.AIR) {
            vein(o, 25.5, 4.5, vib, 24);
        }
        // stand on the stage, facing the ore wall
        Rig.player.teleportTo(o.getX() + 10.5, o.getY() + 1, o.getZ() + 12.5);
        // Yaw 180 faces negative z, toward the wall's z 4 face about 8 blocks ahead of z 12.5.
        Rig.player.setYRot(180);
        Rig.player.setXRot(5);
        Inventory inv = Rig.player.getInventory();
        inv.clearContent();
        inv.setItem(0, new ItemStack(Items.IRON_PICKAXE));
        inv.setItem(1, Rig.pick(0, 3));
        inv.setItem(2, Rig.pick(1, 0));
        inv.setItem(3, new ItemStack(Items.NETHERITE_PICKAXE));
        inv.setItem(4, new ItemStack(Items.TORCH, 64));
        String spawn = "setworldspawn " + (o.getX() + 10) + " " + (o.getY() + 1)
                + " " + (o.getZ() + 12);
        Rig.server.getCommands().performPrefixedCommand(
                Rig.player.createCommandSourceStack().withSuppressedOutput(), spawn);
        Rig.server.getCommands().performPrefixedCommand(
                Rig.player.createCommandSourceStack().withSuppressedOutput(), "time set noon");
        Rig.server.getCommands().performPrefixedCommand(
                Rig.player.createCommandSourceStack().withSuppressedOutput(),
                "gamerule doDaylightCycle false");
    }

    private static void set(BlockPos p, Block b) {
        // Flag 18 is 2 + 16: clients get the change and neighbour shape updates are skipped.
        Rig.level.setBlock(p, b.defaultBlockState(), 18);
    }

    /** Turns the n cells of the 30x8x3 slab (z 2 to 4) nearest to (cx, cy) into ore,
     *  with a fixed per-cell jitter on the distance. */
    private static void vein(BlockPos o, double cx, double cy, Block ore, int n) {
        List<BlockPos> all = new ArrayList<>();
        for (int x = 0; x < 30; x++) for (int y = 1; y < 9; y++) for (int z = 2; z <= 4; z++) {
            all.add(o.offset(x, y, z));
        }
        all.sort(Comparator.comparingDouble(p -> {
            int x = p.getX() - o.getX(), y = p.getY() - o.getY(), z = p.getZ() - o.getZ();
            // deterministic jitter from a position hash, so the vein edge is uneven
            double jitter = (((x * 73856093) ^ (y * 19349663) ^ (z * 83492791)) & 0xFF) / 255.0 * 0.9;
            // z is measured from 3.5 and stretched by 1.6: z 4 gives 0.8 and z 2 gives 2.4, so ore
            // shows most on the z 4 face the player sees.
            double dz = (z - 3.5) * 1.6;
            // The y distance is weighted by 1.4, so veins spread wider than they are tall.
            return Math.sqrt((x + 0.5 - cx) * (x + 0.5 - cx)
                    + (y - cy) * (y - cy) * 1.4 + dz * dz) + jitter;
        }));
        // n may not exceed the 720 cells (30 x 8 x 3), or subList throws.
        for (BlockPos p : all.subList(0, n)) {
            set(p, ore);
        }
    }
}
