/*
 * Compares vein mining with mining by hand on coal ore inside a test arena, using Rig to place
 * blocks, strike them and collect loot and xp. run calls each scenario in turn, and every scenario
 * starts by clearing the area. Some scenarios switch the shared Config or a game rule and restore
 * it themselves; run resets the config to PLAIN at the end because dropsAtFeet leaves its own
 * setting in place.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Vein;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;

/**
 * Checks that a vein is mined as fairly as by hand: silk touch drops the
 * ores whole, fortune yields about the same items and xp as by hand, each
 * broken block costs one durability, a worn tool stops before it breaks,
 * and the block cap, the block_drops rule and drops at the miner's feet
 * behave as configured.
 */
final class Fair {
    /**
     * Number of seeded trials in fortune. Each trial mines one vein run and one hand run.
     */
    private static final int VEINS = 500;
    /**
     * Loot random sequence for coal ore. It is reset to the same seed before each run so both runs
     * draw the same rolls.
     */
    private static final Identifier COAL_SEQUENCE =
            Identifier.withDefaultNamespace("blocks/coal_ore");

    private Fair() {}

    static void run(MinecraftServer server) {
        Rig.begin(server);
        Config.use(Rig.PLAIN);
        silk64();
        fortune();
        wear();
        near();
        durabilityOff();
        cap();
        noDrops();
        dropsAtFeet();
        Config.use(Rig.PLAIN);
        Rig.clear();
    }

    private static void silk64() {
        Rig.clear();
        Rig.hold(Rig.pick(1, 0));
        // A cube spanning 1..4 on each axis holds 4*4*4 = 64 ores.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        Rig.eq("silk touch vein of 64: air", 64L, Rig.air(cells));
        Rig.Loot loot = Rig.grab();
        Rig.eq("silk touch vein of 64: coal_ore items",
                64L, loot.count(Items.COAL_ORE));
        Rig.eq("silk touch vein of 64: no other items",
                0L, loot.total() - loot.count(Items.COAL_ORE));
    }

    private static void fortune() {
        long veinItems = 0, veinXp = 0, handItems = 0, handXp = 0;
        long veinWear = 0, handWear = 0, veinAir = 0;
        for (int i = 0; i < VEINS; i++) {
            // Distinct seed per trial, identical for the vein run and the hand run. For example, i
            // = 0 gives 7919 and i = 1 gives 15838.
            long seed = 7919L * (i + 1);
            for (boolean vein : new boolean[]{true, false}) {
                Rig.clear();
                // fortune III, no silk touch
                ItemStack pick = Rig.pick(0, 3);
                Rig.hold(pick);
                List<BlockPos> cells = Rig.cube(1, 1, 1, 2, 2, 2,
                        Blocks.COAL_ORE);
                // the same seed for the loot sequence and the level random
                // on both the vein and the hand run
                Rig.server.getRandomSequences().reset(COAL_SEQUENCE, seed);
                Rig.level.getRandom().setSeed(seed);
                BlockPos origin = Rig.at(1, 1, 1);
                if (vein) {
                    Rig.strike(origin, true);
                    veinAir += Rig.air(cells);
                } else {
                    Rig.strike(origin, false);
                    // The hand run breaks exactly the cells the vein scan would return, one
                    // destroyBlock each, so both runs cover the same 8 blocks.
                    for (BlockPos p : Vein.scan(Rig.level, Rig.player.position(),
                            origin, "coal", 7, 4096, true)) {
                        Rig.player.gameMode.destroyBlock(p);
                    }
                }
                Rig.Loot loot = Rig.grab();
                if (vein) {
                    veinItems += loot.count(Items.COAL);
                    veinXp += loot.xp();
                    veinWear += pick.getDamageValue();
                } else {
                    handItems += loot.count(Items.COAL);
                    handXp += loot.xp();
                    handWear += pick.getDamageValue();
                }
            }
        }
        // 500 trials times 8 blocks (a 2x2x2 cube) gives 4000 broken blocks and 4000 points of
        // wear.
        Rig.eq("fortune III: every vein breaks all 8", 4000L, veinAir);
        Rig.eq("fortune III: tool wear equals by hand", handWear, veinWear);
        Rig.eq("fortune III: wear is 8 per vein", 4000L, veinWear);
        // breaking order can shift the totals a little, so the means are
        // compared within a tolerance
        double itemRatio = handItems == 0 ? 0 : (double) veinItems / handItems;
        double xpRatio = handXp == 0 ? 0 : (double) veinXp / handXp;
        String detail = "items vein " + veinItems + " hand " + handItems
                + " (mean " + veinItems / (double) VEINS + " vs "
                + handItems / (double) VEINS + "), xp vein " + veinXp
                + " hand " + handXp;
        Rig.check("fortune III: mean items within 3% of by hand",
                handItems > 0 && Math.abs(itemRatio - 1) <= 0.03, detail);
        Rig.check("fortune III: mean xp within 3% of by hand",
                handXp > 0 && Math.abs(xpRatio - 1) <= 0.03, detail);
    }

    private static void wear() {
        Rig.clear();
        ItemStack pick = Rig.pick(0, 0);
        Rig.hold(pick);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        // one point of wear per broken block
        Rig.eq("wear: vein of 64 costs 64", Rig.air(cells),
                pick.getDamageValue());
        Rig.eq("wear: all 64 broke", 64L, Rig.air(cells));
        Rig.grab();
    }

    private static void near() {
        Rig.clear();
        ItemStack pick = Rig.pick(0, 0);
        // five uses left before the pickaxe breaks
        pick.setDamageValue(pick.getMaxDamage() - 5);
        Rig.hold(pick);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        // everything broken besides the struck block
        int extras = Rig.air(cells) - 1;
        int left = pick.getMaxDamage() - pick.getDamageValue();
        // The struck block itself uses one of the five remaining points. The check then accepts
        // between one and four extra blocks, and separately requires at least one point left and
        // the same stack still in hand.
        Rig.check("worn pickaxe: at most 4 extra blocks",
                extras >= 1 && extras <= 4, "extras " + extras);
        Rig.check("worn pickaxe survives",
                !Rig.player.getMainHandItem().isEmpty()
                        && Rig.player.getMainHandItem() == pick
                        && left >= 1, "left " + left);
        Rig.check("worn pickaxe: rest stays ore",
                Rig.air(cells) < 64, "air " + Rig.air(cells));
        Rig.grab();
    }

    private static void durabilityOff() {
        Rig.clear();
        // With durability off, the vein's extra blocks must not cost wear.
        Config.use(Rig.PLAIN.durability(false));
        ItemStack pick = Rig.pick(0, 0);
        Rig.hold(pick);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 2, 2, 2, Blocks.COAL_ORE);
        Rig.strike(Rig.at(1, 1, 1), true);
        Rig.eq("durability off: vein broke", 8L, Rig.air(cells));
        // the one block the strike itself cost through the vanilla path
        Rig.eq("durability off: only the struck block cost",
                1L, pick.getDamageValue());
        Config.use(Rig.PLAIN);
        Rig.grab();
    }

    private static void cap() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // 5*7*2 = 70 ores, more than the cap of 64 in the check name, so exactly 64 must break.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 5, 7, 2, Blocks.COAL_ORE);
        Rig.strike(Rig.at(3, 3, 1), true);
        Rig.eq("max_blocks 64: a body of 70 loses 64", 64L, Rig.air(cells));
        Rig.grab();
    }

    private static void noDrops() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Drops are turned off before the strike and turned back on right after the loot is
        // collected, so later scenarios get normal drops.
        Rig.level.getGameRules().set(GameRules.BLOCK_DROPS, false, Rig.server);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 1, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 1), true);
        Rig.Loot loot = Rig.grab();
        Rig.level.getGameRules().set(GameRules.BLOCK_DROPS, true, Rig.server);
        Rig.eq("block_drops off: blocks gone", 9L, Rig.air(cells));
        Rig.eq("block_drops off: no loot", 0L, loot.total());
    }

    private static void dropsAtFeet() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Switches drops to the miner's feet. This setting stays in effect until run resets the
        // config.
        Config.use(Rig.PLAIN.drops(1));
        Rig.cube(1, 1, 1, 2, 2, 2, Blocks.COAL_ORE);

        // A stray drop away from the vein, spawned in the same tick, must
        // stay where it is while the vein's drops go to the miner.
        BlockPos far = Rig.at(10, 1, 10);
        Rig.set(far.below(), Blocks.STONE.defaultBlockState());
        // Breaks the block while sneaking, the case the check names call chain off.
        Rig.player.setShiftKeyDown(true);
        Rig.player.gameMode.destroyBlock(Rig.at(1, 1, 1));
        ItemEntity other = new ItemEntity(Rig.level, far.getX() + 0.5,
                far.getY() + 0.1, far.getZ() + 0.5,
                new ItemStack(Items.STICK), 0, 0, 0);
        // The stray stick is added before Hooks.drain() runs, so it exists in the same tick in
        // which the drops are handled.
        Rig.level.addFreshEntity(other);
        Hooks.drain();
        Rig.player.setShiftKeyDown(false);

        // A 1x1x1 box centred on the player's position. Coal found there is counted and discarded,
        // so the later grab only sees coal left at the vein.
        AABB feet = new AABB(Rig.player.position(), Rig.player.position())
                .inflate(0.5);
        int atFeet = 0;
        for (ItemEntity e : Rig.level.getEntitiesOfClass(ItemEntity.class,
                feet, drop -> drop.getItem().is(Items.COAL))) {
            atFeet += e.getItem().getCount();
            e.discard();
        }
        Rig.eq("at your feet, chain off: all 8 coal by the miner", 8L, atFeet);
        Rig.check("at your feet, chain off: another drop stays put",
                !other.isRemoved() && other.blockPosition().equals(far),
                "at " + other.blockPosition() + " want " + far);
        other.discard();
        Rig.eq("at your feet, chain off: no coal left at the vein",
                0L, Rig.grab().count(Items.COAL));

        // A lone ore, with no vein around it.
        Rig.clear();
        // A single ore with no neighbours, so there is no vein to move its drop.
        Rig.cube(1, 1, 1, 1, 1, 1, Blocks.COAL_ORE);
        Rig.strike(Rig.at(1, 1, 1), true);
        Rig.eq("at your feet, chain off: a lone ore drops where it stood",
                1L, Rig.grab().count(Items.COAL));
    }
}
