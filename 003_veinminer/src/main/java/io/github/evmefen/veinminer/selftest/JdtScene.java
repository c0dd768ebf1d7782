package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Config;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Just Dire Things tools: the Celestigem Paxel with and without sneaking — energy, mined stat and
 * loot once per block — the Ferricore pickaxe's wear, a claim in the way, and the ore miner and
 * hammer abilities.
 */
final class JdtScene {

    private static final String SILK = "minecraft:enchantments={levels:{\"minecraft:silk_touch\":1}}";

    private JdtScene() {
    }

    /**
     * The hand is emptied first, so the check below fails if the command gave nothing, instead of
     * passing on the previous item.
     */
    private static void give(String item, String components) {
        String name = Rig.player.getScoreboardName();
        Rig.hold(ItemStack.EMPTY);
        // The components go inside the brackets in item-command syntax.
        SceneHelpers.run(Rig.server, "item replace entity " + name
                + " weapon.mainhand with justdirethings:" + item + "[" + components + "]");
        Rig.check("jdt: holds the " + item, !Rig.player.getMainHandItem().isEmpty(),
                "item command failed");
    }

    /** The paxel, charged, with the extra components appended. */
    private static void paxel(String extra) {
        // 200000 is the starting charge. The extra components follow after the comma.
        give("celestigem_paxel", "justdirethings:forge_energy=200000," + extra);
    }

    /**
     * Returns 0 when the held item has no such component.
     */
    private static int energy() {
        // Matched by the component type's name, not by the type object.
        for (TypedDataComponent<?> c
                : Rig.player.getMainHandItem().getComponents()) {
            if (c.type().toString().contains("forge_energy")) {
                // The first matching component's value is cast to Integer. A value of any other
                // type would throw ClassCastException.
                return (Integer) c.value();
            }
        }
        return 0;
    }

    // --------------------------------------------------------------- run

    /** Hands the player a charged Celestigem Paxel. */
    static void equip(MinecraftServer s) {
        give("celestigem_paxel", "justdirethings:forge_energy=200000");
    }

    static void run(MinecraftServer s) {
        Rig.begin(s);
        try {
            SceneHelpers.arena();
            // Not sneaking: the paxel breaks one block, and the energy one break costs is measured.
            paxel("minecraft:enchantments={levels:{\"minecraft:silk_touch\":1}}");
            // A 3x3x3 cube, so 27 blocks.
            List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
            int before = energy();
            Rig.strike(Rig.at(2, 2, 3), false);
            // The cost of a single break is the baseline for the 27 * cost checks below.
            int cost = before - energy();
            Rig.check("jdt: not sneaking, the paxel breaks one block for energy",
                    Rig.air(cells) == 1 && cost > 0, "air " + Rig.air(cells) + ", energy " + cost);
            Rig.grab();

            // The paxel with instant and ticked chains, loot at the vein and at the feet.
            for (boolean animation : new boolean[] {false, true})
                for (int drops = 0; drops <= 1; drops++) {
                    String name = "jdt paxel (" + (animation ? "chain" : "instant")
                            + ", loot " + (drops == 1 ? "at feet" : "at the vein") + ")";
                    SceneHelpers.arena();
                    // drops 0 leaves loot at the vein and 1 puts it at the feet. animation picks
                    // DEFAULTS over PLAIN.
                    Config.use((animation ? Config.Values.DEFAULTS : Rig.PLAIN).drops(drops));
                    paxel("minecraft:enchantments={levels:{\"minecraft:silk_touch\":1}}");
                    cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
                    before = energy();
                    // The mined stat before the strike.
                    int stat = Rig.player.getStats().getValue(
                            Stats.BLOCK_MINED.get(Blocks.COAL_ORE));
                    Rig.strike(Rig.at(2, 2, 3), true);
                    // Lets a ticked chain finish before anything is counted.
                    Rig.settle();
                    Rig.eq(name + ": the whole vein broke", 27L, Rig.air(cells));
                    // Each block of the vein costs the energy of one break.
                    Rig.eq(name + ": energy charged once per block", 27 * cost, before - energy());
                    Rig.eq(name + ": the mined stat counts each block once", 27L,
                            Rig.player.getStats().getValue(
                                    Stats.BLOCK_MINED.get(Blocks.COAL_ORE)) - stat);
                    SceneHelpers.noLeak(name);
                    Rig.Loot loot = Rig.grab();
                    // With silk touch the ore drops itself. A total of exactly 27 rules out
                    // duplicated loot.
                    Rig.check(name + ": loot is exactly 27 coal_ore",
                            loot.count(Items.COAL_ORE) == 27 && loot.total() == 27, loot.items().toString());
                }

            // A plain pickaxe: the whole vein breaks, wear on the tool once per block.
            SceneHelpers.arena();
            give("ferricore_pickaxe", "minecraft:enchantments={levels:{\"minecraft:silk_touch\":1}}");
            cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
            Rig.strike(Rig.at(2, 2, 3), true);
            Rig.eq("jdt ferricore pickaxe: the whole vein broke", 27L, Rig.air(cells));
            // The item is freshly given with damage 0, so 27 means one point of wear per block.
            Rig.eq("jdt ferricore pickaxe: wear once per block", 27L,
                    Rig.player.getMainHandItem().getDamageValue());
            Rig.eq("jdt ferricore pickaxe: loot", 27L, Rig.grab().count(Items.COAL_ORE));

            // A claim in the way: half the vein is refused, and the tool breaks only what it may.
            SceneHelpers.arena();
            paxel("minecraft:enchantments={levels:{\"minecraft:silk_touch\":1}}");
            cells = Rig.cube(1, 1, 1, 6, 2, 2, Blocks.COAL_ORE);
            // Only x offsets 1-3 are allowed: 3 columns of 2x2 make 12 of the 24 blocks.
            BreakGuard.allow = (level, pos) -> pos.getX() < Rig.base.getX() + 4;
            Rig.strike(Rig.at(1, 1, 2), true);
            // Cleared straight after the strike. The finally block clears it too if a check throws
            // first.
            BreakGuard.allow = null;
            Rig.eq("jdt paxel with a claim: only the allowed half broke", 12L, Rig.air(cells));
            Rig.eq("jdt paxel with a claim: loot of the 12", 12L, Rig.grab().count(Items.COAL_ORE));

            // The ore miner and hammer abilities on the paxel.
            ability("ore miner", "justdirethings:oreminer_upgrade_installed=true");
            ability("hammer", "justdirethings:hammer_upgrade_installed=true");
        } finally {
            BreakGuard.allow = null;
            Config.use(Rig.PLAIN);
            Rig.player.setShiftKeyDown(false);
            Rig.clear();
        }
    }

    /**
     * One ability, with instant and ticked chains: the whole coal vein breaks inside stone, every
     * broken block drops once, and nothing is left behind.
     */
    private static void ability(String what, String component) {
        for (boolean animation : new boolean[] {false, true}) {
            String name = "jdt " + what + " (" + (animation ? "chain" : "instant") + ")";
            SceneHelpers.arena();
            Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
            paxel("minecraft:enchantments={levels:{\"minecraft:silk_touch\":1}}," + component);
            // The stone is laid first, and the coal overwrites a 3x3x3 core inside it, at x 3-5, y
            // 2-4, z 2-4.
            List<BlockPos> stone = Rig.cube(0, 1, 1, 9, 5, 4, Blocks.STONE);
            List<BlockPos> coal = Rig.cube(3, 2, 2, 3, 3, 3, Blocks.COAL_ORE);
            // Facing south, level.
            Rig.player.setYRot(180f);
            Rig.player.setXRot(0f);
            // (4, 2, 4) is a coal block on the core's south face, which the player faces.
            Rig.strike(Rig.at(4, 2, 4), true);
            Rig.settle();
            int ore = Rig.air(coal);
            // The coal cells were stone cells too, so subtracting ore leaves only the stone that
            // broke.
            int rock = Rig.air(stone) - ore;
            Rig.Loot loot = Rig.grab();
            Rig.eq(name + ": the whole vein broke", 27L, ore);
            // One drop per broken block and nothing else.
            Rig.check(name + ": every broken block dropped once",
                    loot.count(Items.COAL_ORE) == ore && loot.count(Items.STONE) == rock
                            && loot.total() == ore + rock,
                    "coal " + ore + ", stone " + rock + ", loot " + loot.items());
            SceneHelpers.noLeak(name);
        }
    }
}
