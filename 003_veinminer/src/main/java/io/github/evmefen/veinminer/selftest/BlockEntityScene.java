/*
 * Self-test scene for ores that hold a block entity and for an ore with its own break behaviour,
 * run under the plain config. It checks that a vein skips a block-entity ore and leaves it with
 * its block entity intact. Such an ore cuts a one-wide row in two but not a plate, and when struck
 * directly it breaks alone and starts no chain. It then checks that the custom ore's playerDestroy
 * runs once per block and drops its bonus items. This is checked under the plain config and again
 * under the default config, with results read after Rig.settle.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;
import io.github.evmefen.veinminer.server.Vein;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

final class BlockEntityScene {
    private BlockEntityScene() {
    }

    static void run(MinecraftServer server) {
        Rig.begin(server);
        Config.use(Rig.PLAIN);
        // Invalidated before any Groups.of lookup in this scene.
        Groups.invalidate();

        skipped();
        struck();
        directBreak();
        custom();
        customChain();

        Rig.clear();
    }

    private static void skipped() {
        Block be = TestBlocks.be;
        Rig.check("fixture: the block-entity ore is tagged #c:ores/tin", "tin".equals(Groups.of(be)),
                String.valueOf(Groups.of(be)));

        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Nine tin cells, x 0 to 8. The one at index 4 becomes the block-entity ore.
        List<BlockPos> row = Rig.cube(0, 1, 1, 9, 1, 1, TestBlocks.tin);
        BlockPos wall = row.get(4);
        Rig.set(wall, be.defaultBlockState());
        Rig.check("fixture: it has a block entity", Rig.level.getBlockEntity(wall) != null, "no block entity");

        Rig.strike(row.get(0), true);
        // The strike at index 0 breaks cells 0 to 3. The skipped ore at index 4 is the only link
        // to cells 5 to 8 in a single row, so they stay.
        Rig.eq("skipped: the cells before it vein", 4L, Rig.air(row.subList(0, 4)));
        Rig.check("skipped: the block-entity ore stays", Rig.level.getBlockState(wall).is(be),
                Rig.level.getBlockState(wall).toString());
        Rig.check("skipped: and keeps its block entity", Rig.level.getBlockEntity(wall) != null, "block entity gone");
        Rig.eq("skipped: the cells behind it stay", 0L, Rig.air(row.subList(5, 9)));
        // Four items means one per broken tin cell and none from the skipped ore.
        Rig.eq("skipped: items", 4L, Rig.grab().count(TestBlocks.tin.asItem()));

        Rig.clear();
        // a plate with a block-entity ore in its middle
        List<BlockPos> ring = Rig.cube(1, 1, 1, 3, 3, 1, TestBlocks.tin);
        Rig.set(ring.get(4), be.defaultBlockState());
        Rig.strike(ring.get(0), true);
        // Eight is the nine plate cells minus the block-entity centre, so the outer ring joins up
        // around it.
        Rig.eq("skipped: a block-entity ore in the middle of a plate does not stop the rest", 8L, Rig.air(ring));
        Rig.grab();
    }

    private static void struck() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> row = Rig.cube(0, 1, 1, 5, 1, 1, TestBlocks.tin);
        // Five tin cells with the block-entity ore at index 2, which is the block struck.
        Rig.set(row.get(2), TestBlocks.be.defaultBlockState());

        // Read before the strike so the check can tell whether the strike added a chain.
        int before = Chain.count();
        Rig.strike(row.get(2), true);

        // Air across all five cells is 1, meaning only index 2 itself broke.
        Rig.eq("struck block-entity ore: only itself breaks", 1L, Rig.air(row));
        Rig.eq("struck block-entity ore: starts no chain", before, Chain.count());
        Rig.eq("struck block-entity ore: its item drops", 1L, Rig.grab().count(TestBlocks.be.asItem()));
    }

    private static void directBreak() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> row = Rig.cube(0, 1, 1, 3, 1, 1, TestBlocks.tin);
        BlockPos at = row.get(1);
        Rig.set(at, TestBlocks.be.defaultBlockState());

        // Calls breakOne directly with group tin so the skip is checked outside a strike as well.
        Vein.Result r = Vein.breakOne(
                Rig.player, Rig.player.getMainHandItem(), at, "tin");
        Rig.check("breakOne on a block-entity ore is skipped",
                r == Vein.Result.SKIPPED
                        && Rig.level.getBlockState(at).is(TestBlocks.be),
                r + " " + Rig.level.getBlockState(at));
        // The scan starts from the tin cell next to the block-entity ore, so the ore would be
        // reached first if scan entered such cells.
        Rig.check("scan does not enter it", !Vein.scan(Rig.level,
                        Rig.player.position(), row.get(0), "tin", 10, 4096, true).contains(at),
                "scan entered the cell");
        Rig.grab();
    }

    private static void custom() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Reset here so the count covers only this vein.
        TestBlocks.customBreaks = 0;
        Rig.check("custom: group from #c:ores/custom", "custom".equals(Groups.of(TestBlocks.custom)),
                String.valueOf(Groups.of(TestBlocks.custom)));

        // Six custom cells, x 0 to 5.
        List<BlockPos> row = Rig.cube(0, 1, 1, 6, 1, 1, TestBlocks.custom);
        Rig.strike(row.get(0), true);

        Rig.eq("custom: vein of 6", 6L, Rig.air(row));
        Rig.eq("custom: playerDestroy ran for every block, the struck one included", 6L, TestBlocks.customBreaks);

        Rig.Loot loot = Rig.grab();
        Rig.eq("custom: the ore items", 6L, loot.count(TestBlocks.custom.asItem()));
        Rig.eq("custom: the bonus items from its own behaviour", 6L, loot.count(TestBlocks.CUSTOM_BONUS));
        // Twelve is six ore items plus six bonus items, leaving room for no other drop.
        Rig.eq("custom: nothing else", 12L, loot.total());
    }

    private static void customChain() {
        Rig.clear();
        // Stone floor 12 by 12 at y 0, directly under the row at y 1.
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
        // stand on the stone floor, away from the row
        Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1.0, Rig.base.getZ() + 9.5);
        // Default config instead of PLAIN for this step only.
        Config.use(Config.Values.DEFAULTS);
        Rig.hold(Rig.pick(0, 0));
        TestBlocks.customBreaks = 0;

        List<BlockPos> row = Rig.cube(0, 1, 1, 6, 1, 1, TestBlocks.custom);
        Rig.strike(row.get(0), true);
        // The checks are taken only after Rig.settle.
        Rig.settle();

        Rig.eq("custom chain: vein of 6", 6L, Rig.air(row));
        Rig.eq("custom chain: playerDestroy ran for every block", 6L, TestBlocks.customBreaks);

        Rig.Loot loot = Rig.grab();
        Rig.eq("custom chain: the bonus items", 6L, loot.count(TestBlocks.CUSTOM_BONUS));
        Rig.eq("custom chain: the ore items", 6L, loot.count(TestBlocks.custom.asItem()));
        // Restores the PLAIN config that this step replaced.
        Config.use(Rig.PLAIN);
    }
}
