/*
 * Self-test scene for the enchanted_veinminer addon under the plain config. A plain iron pickaxe
 * striking the centre of a 3x3x3 coal ore cube breaks one block and raises the hint count by one.
 * A repeat strike leaves the count unchanged, and a pickaxe carrying the addon's enchantment
 * clears all 27 cells.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Api;
import io.github.evmefen.veinminer.server.Config;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Blocks;

final class AddonJar {
    private AddonJar() {
    }

    static void run(MinecraftServer s) {
        Rig.begin(s);
        Config.use(Rig.PLAIN);

        // the enchantment added by the enchanted_veinminer addon
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
                Identifier.fromNamespaceAndPath("enchanted_veinminer", "veinminer"));

        ItemStack enchanted = new ItemStack(Items.IRON_PICKAXE);
        // getOrThrow fails when the addon's enchantment is not registered, so this scene needs the
        // addon loaded.
        enchanted.enchant(s.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), 1);

        // Serves as a baseline, so the later checks compare against it instead of an absolute
        // count.
        int hints = Api.hintRuns();

        Rig.eq("addon jar: plain pickaxe breaks one block", 1L, mine(new ItemStack(Items.IRON_PICKAXE)));
        Rig.eq("addon jar: the veto says what is missing", hints + 1, Api.hintRuns());

        mine(new ItemStack(Items.IRON_PICKAXE));
        Rig.eq("addon jar: no second hint within a minute", hints + 1, Api.hintRuns());

        Rig.eq("addon jar: enchanted pickaxe mines the whole vein", 27L, mine(enchanted));

        Rig.clear();
    }

    /**
     * Each call builds a fresh cube at offset (1,1,1) with size 3x3x3, strikes the centre at
     * (2,2,2), counts the cells now air, and then takes the drops with Rig.grab.
     */
    private static int mine(ItemStack tool) {
        Rig.clear();
        Rig.hold(tool);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        int air = Rig.air(cells);
        Rig.grab();
        return air;
    }
}
