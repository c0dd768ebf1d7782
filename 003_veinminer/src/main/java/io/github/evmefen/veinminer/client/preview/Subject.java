/*
 * Describes what a preview shows for one block group: its cell pattern, block textures, an
 * optional drop icon with a count, the tool drawn swinging, and whether the blocks fall. Fixed
 * factories build set ores. group() builds a subject per name once and caches it. Known names get
 * hand-set textures and tools. Any other name is looked up as a block, whose textures are probed
 * in the client resource manager and whose tool comes from its mining tags.
 */
package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.veinminer.server.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

record Subject(String name, Patch patch, Diorama.Look look, Diorama.Look alt, Diorama.Look cube, Identifier item, int count, Tool tool, boolean falls) {

	/**
	 * Alternate cells use alt only when it exists; quartz has no deep variant, so all its cells
	 * use look.
	 */
	Diorama.Look lookOf(int cell) {
		return patch.alt[cell] && alt != null ? alt : look;
	}

	static final Patch IRON = Patch.of("..##/.##S/..#.", "..#./.##./....");
	static final Patch LAPIS = Patch.of("..#./###S/.#..", "..../.##./..#.");
	static final Patch COPPER = Patch.of("####S/#####/#####", "#####/#####/#####");
	static final Patch GOLD = Patch.of("...#S/..#..", "./.#.../#....");
	static final Patch COAL = Patch.of(".#../###S/.##.", "..#./.#../....");
	static final Patch REDSTONE = Patch.of("..##/.#dS/..#.", ".d#./.##./....");
	static final Patch SMALL = Patch.of(".#./##S/.#.", "./..#");
	static final Patch WEAR = Patch.of("###/##S/###");
	static final Patch LOOT = Patch.of("##d/#dS/##d");
	static final Patch MOUND = Patch.of("###/###S/##.", "..##/..##");
	/**
	 * Patterns shape() picks from by hash; the others serve the fixed factories, and MOUND serves
	 * earth, falling and shovel blocks.
	 */
	static final Patch[] POOL = {IRON, COAL, REDSTONE, LAPIS};

	/**
	 * Filled by group(), so each name is built once and later calls return the same Subject with
	 * its lazily loaded Tool.
	 */
	private static final Map<String, Subject> CACHE = new HashMap<>();

	static Identifier block(String name) {
		return VeinScene.tex(name);
	}

	static Diorama.Look all(String name) {
		return Diorama.Look.all(block(name));
	}

	/**
	 * Ores never fall and have no cube look; a null deep leaves alt null.
	 */
	private static Subject ore(String name, Patch patch, String stone, @Nullable String deep, String item, int count, Tool tool) {
		return new Subject(
				name,
				patch,
				all(stone),
				deep == null ? null : all(deep),
				null,
				VeinScene.itemTex(item),
				count,
				tool,
				false
		);
	}

	static Subject iron() {
		return ore("iron", IRON, "iron_ore", "deepslate_iron_ore", "raw_iron", 1, Tool.pickaxe());
	}

	static Subject lapis() {
		return ore("lapis", LAPIS, "lapis_ore", "deepslate_lapis_ore", "lapis_lazuli", 6, Tool.pickaxe());
	}

	static Subject copper() {
		return ore("copper", COPPER, "copper_ore", "deepslate_copper_ore", "raw_copper", 3, Tool.pickaxe());
	}

	static Subject gold() {
		return ore("gold", GOLD, "gold_ore", "deepslate_gold_ore", "raw_gold", 1, Tool.iron());
	}

	static Subject coal() {
		return ore("coal", WEAR, "coal_ore", "deepslate_coal_ore", "coal", 1, Tool.golden());
	}

	static Subject redstone() {
		return ore("redstone", LOOT, "deepslate_redstone_ore", "redstone_ore", "redstone", 4, Tool.iron());
	}

	static Subject diamondSmall() {
		return ore("diamond", SMALL, "deepslate_diamond_ore", "diamond_ore", "diamond", 1, Tool.iron());
	}

	static Subject group(String group) {
		return CACHE.computeIfAbsent(group, Subject::build);
	}

	// Stable pattern per group, chosen from its hash.
	private static Patch shape(String group) {
		// floorMod keeps the index in 0..3 for a negative hash: -5 gives 3, LAPIS, where % would
		// give -1 and throw.
		return POOL[Math.floorMod(group.hashCode(), POOL.length)];
	}

	private static Subject build(String group) {
		Patch shape = shape(group);

		// Named ore cases still take the hash-chosen shape; earth cases use MOUND.
		switch (group) {
			case "coal":
				return ore(group, shape, "coal_ore", "deepslate_coal_ore", "coal", 1, Tool.pickaxe());

			case "iron":
				return ore(group, shape, "iron_ore", "deepslate_iron_ore", "raw_iron", 1, Tool.pickaxe());

			case "copper":
				return ore(group, shape, "copper_ore", "deepslate_copper_ore", "raw_copper", 3, Tool.pickaxe());

			case "gold":
				return ore(group, shape, "gold_ore", "deepslate_gold_ore", "raw_gold", 1, Tool.iron());

			case "redstone":
				return ore(group, shape, "redstone_ore", "deepslate_redstone_ore", "redstone", 4, Tool.iron());

			case "lapis":
				return ore(group, shape, "lapis_ore", "deepslate_lapis_ore", "lapis_lazuli", 6, Tool.pickaxe());

			case "diamond":
				return ore(group, shape, "diamond_ore", "deepslate_diamond_ore", "diamond", 1, Tool.iron());

			case "emerald":
				return ore(group, shape, "emerald_ore", "deepslate_emerald_ore", "emerald", 1, Tool.iron());

			case "quartz":
				return ore(group, shape, "nether_quartz_ore", null, "quartz", 1, Tool.wooden());

			case "netherite_scrap": {
				Diorama.Look debris = new Diorama.Look(
						block("ancient_debris_top"),
						block("ancient_debris_side"),
						block("ancient_debris_side")
				);

				// Debris shows no drop icon and reuses its top and side textures as the cube look.
				return new Subject(group, shape, debris, null, debris, null, 1, Tool.diamond(), false);
			}

			case "dirt":
				return earth(group, MOUND, all("dirt"), null, 1, false);

			case "sand":
				return earth(group, MOUND, all("sand"), null, 1, true);

			case "gravel":
				return earth(group, MOUND, all("gravel"), null, 1, true);

			case "clay":
				// Clay alone among earth cases shows a drop of four clay balls, so earth() leaves
				// its cube look null.
				return earth(group, MOUND, all("clay"), VeinScene.itemTex("clay_ball"), 4, false);
			default:
				return other(group, shape);
		}
	}

	private static Subject earth(String name, Patch patch, Diorama.Look look, @Nullable Identifier item, int count, boolean falls) {
		return new Subject(name, patch, look, null, item == null ? look : null, item, count, Tool.shovel(), falls);
	}

	private static Subject other(String group, Patch shape) {
		Block block = find(group);

		if (block == null) {
			return new Subject(group, shape, all("stone"), null, all("stone"), null, 1, Tool.wooden(), false);
		}

		Identifier key = BuiltInRegistries.BLOCK.getKey(block);
		Diorama.Look look = lookOf(key);
		BlockState state = block.defaultBlockState();

		boolean shovel = state.is(BlockTags.MINEABLE_WITH_SHOVEL);

		// A shovel tag overrides these tiers; otherwise the strictest needs tag chooses, with the
		// stone tier mapped to Tool.pickaxe() and no tag to a wooden pickaxe.
		Tool pick = state.is(BlockTags.NEEDS_DIAMOND_TOOL) ? Tool.diamond()
			: state.is(BlockTags.NEEDS_IRON_TOOL) ? Tool.iron()
			: state.is(BlockTags.NEEDS_STONE_TOOL) ? Tool.pickaxe() : Tool.wooden();

		boolean falls = block instanceof FallingBlock;
		// Falling or shovel blocks draw as a mound rather than the hash shape.
		Patch patch = falls || shovel ? MOUND : shape;

		return new Subject(group, patch, look, null, look, null, 1, shovel ? Tool.shovel() : pick, falls);
	}

	// Tries the group as a tag, an id, or a bare name, and takes the first block found.
	private static @Nullable Block find(String group) {
		List<String> tries = new ArrayList<>();

		if (group.startsWith("#")) {
			tries.add(group);
		} else if (group.indexOf(':') >= 0) {
			tries.add(group);
			tries.add(group + "_ore");
		} else {
			// For a bare name such as tin the order is #c:ores/tin, minecraft:tin_ore, then
			// minecraft:tin.
			tries.add("#c:ores/" + group);
			tries.add("minecraft:" + group + "_ore");
			tries.add("minecraft:" + group);
		}

		for (String entry : tries) {
			List<Block> blocks = Groups.resolve(entry);

			// A null or empty result moves to the next try; only the first block of a hit is used.
			if (blocks != null && !blocks.isEmpty()) {
				return blocks.get(0);
			}
		}

		return null;
	}

	/**
	 * Probes the plain name for all faces, then a _side texture with _top in the first slot when
	 * present, then _front, and falls back to stone.
	 */
	private static Diorama.Look lookOf(Identifier key) {
		String ns = key.getNamespace();
		String path = key.getPath();

		Identifier whole = texture(ns, path);

		if (exists(whole)) {
			return Diorama.Look.all(whole);
		}

		Identifier top = texture(ns, path + "_top");
		Identifier side = texture(ns, path + "_side");

		if (exists(side)) {
			return new Diorama.Look(exists(top) ? top : side, side, side);
		}

		Identifier front = texture(ns, path + "_front");

		if (exists(front)) {
			return Diorama.Look.all(front);
		}

		return all("stone");
	}

	private static Identifier texture(String ns, String path) {
		// tryParse can return null; exists() counts null as missing, so probing just moves on.
		return Identifier.tryParse(ns + ":textures/block/" + path.toLowerCase(Locale.ROOT) + ".png");
	}

	static boolean exists(Identifier id) {
		return id != null && Minecraft.getInstance().getResourceManager().getResource(id).isPresent();
	}
}
