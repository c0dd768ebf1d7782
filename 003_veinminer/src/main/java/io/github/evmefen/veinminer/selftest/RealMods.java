/*
 * Checks vein mining on ore blocks that other mods add. It binds the rig, switches to the default
 * config, and gathers every registered block outside the minecraft and veinminer namespaces that
 * Groups.of places in a group. For each ore it builds a six-block wall on a stone floor and
 * strikes one cell while sneaking with a netherite pickaxe. It then ticks chains until they
 * settle, counts the cells turned to air and collects the loot. If netherite cannot harvest an
 * ore, that pass is recorded but not counted, and a pickaxe found by name is tried instead.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;
import io.github.evmefen.veinminer.server.Hooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

final class RealMods {
	private RealMods() { }

	static void run(MinecraftServer server) {
		Rig.begin(server);
		// Run on the defaults, not on whatever config is live.
		Config.use(Config.Values.DEFAULTS);

		// Everything in a Veinminer group that is neither vanilla nor ours.
		List<Block> ores = new ArrayList<>();
		for (Block b : BuiltInRegistries.BLOCK) {
			String ns = BuiltInRegistries.BLOCK.getKey(b).getNamespace();
			if (!ns.equals("minecraft") && !ns.equals("veinminer") && Groups.of(b) != null) ores.add(b);
		}
		// Always recorded as passing; it lists each block as id=group, for the report only.
		SelfTest.record("real: modded ores in a Veinminer group", true,
			ores.size() + " blocks: " + ores.stream().map(block
				-> BuiltInRegistries.BLOCK.getKey(block) + "=" + Groups.of(block)).toList());
		// This is the real assertion: it fails when no modded block qualified, so an empty list
		// does not pass silently.
		Rig.check("real: at least one modded ore is in a group", !ores.isEmpty(),
			"none: the mod's ores are not tagged c:ores");

		for (Block ore : ores) {
			String id = BuiltInRegistries.BLOCK.getKey(ore).toString();

			// Pass 1: a netherite pickaxe on a stone floor.
			Rig.clear();
			Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
			Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);
			Rig.hold(new ItemStack(Items.NETHERITE_PICKAXE));
			BlockPos origin = Rig.at(4, 2, 5);
			List<BlockPos> cells = new ArrayList<>();
			// 6 cells in a 3 wide, 2 high wall.
			for (int i = 0; i < 6; i++) {
				// i % 3 gives x 4 to 6 and i / 3 gives y 2 to 3, so i = 4 lands at (5, 3, 5);
				// origin is cell 0.
				BlockPos p = Rig.at(4 + i % 3, 2 + i / 3, 5);
				Rig.set(p, ore.defaultBlockState());
				cells.add(p);
			}
			boolean harvest = Rig.player.hasCorrectToolForDrops(ore.defaultBlockState());
			Rig.strike(origin, true);
			// Settle stops after 400 rounds, so "chains left" in the detail is non-zero when that
			// cap was hit.
			Rig.settle();
			int air = Rig.air(cells);
			Rig.Loot loot = Rig.grab();
			String detail = id + ": group " + Groups.of(ore) + ", mined " + air + " of 6, items "
				+ loot.items() + ", xp " + loot.xp() + ", chains left " + Chain.count();
			if (!harvest) SelfTest.record("real: " + id + " needs a better tool than netherite (not counted)", true, detail);
			else Rig.check("real: " + id + " veins completely", air == 6, detail);

			// Pass 2: with the mod's own pick, if netherite cannot harvest the ore.
			if (!harvest) ownTool(ore, id);
		}
		Rig.clear();
	}

	/** Pick named after the block ({@code x_ore} -> {@code x_pickaxe}, in the
	 *  block's namespace); the result is recorded, not checked. */
	private static void ownTool(Block ore, String id) {
		Identifier key = BuiltInRegistries.BLOCK.getKey(ore);
		// Every "_ore" is removed, so "deepslate_tin_ore" becomes "deepslate_tin_pickaxe".
		String path = key.getPath().replace("_ore", "") + "_pickaxe";
		// A missing item falls back to AIR, which the next line treats as not found.
		Item item = BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath(key.getNamespace(), path))
			.orElse(Items.AIR);
		if (item == Items.AIR) {
			SelfTest.record("real: " + id + " has no pickaxe named " + key.getNamespace() + ":" + path, true, "skipped");
			return;
		}
		Rig.clear();
		Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
		Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);
		ItemStack tool = new ItemStack(item);
		Rig.hold(tool);
		List<BlockPos> cells = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			BlockPos p = Rig.at(4 + i % 3, 2 + i / 3, 5);
			Rig.set(p, ore.defaultBlockState());
			cells.add(p);
		}
		boolean harvest = Rig.player.hasCorrectToolForDrops(ore.defaultBlockState());
		boolean veinTool = tool.is(Hooks.TOOLS);
		Rig.strike(Rig.at(4, 2, 5), true);
		Rig.settle();
		int air = Rig.air(cells);
		Rig.Loot loot = Rig.grab();
		// Passes with any outcome; harvest, the tool-tag membership and the mined count are only
		// reported.
		SelfTest.record("real: " + id + " with " + key.getNamespace() + ":" + path
			+ ": harvests " + harvest + ", in #veinminer:tools " + veinTool + ", mined " + air + " of 6",
			true, "items " + loot.items() + " xp " + loot.xp());
	}
}
