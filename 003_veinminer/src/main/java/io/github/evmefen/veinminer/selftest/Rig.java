package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Hooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The mining plot: a 12-block cube above the player where the self tests
 * build, mine and collect the loot.
 */
final class Rig {
	/**
	 * Set by begin and null until it first runs.
	 */
	static MinecraftServer server;
	static ServerLevel level;
	static ServerPlayer player;
	/** Corner of the cube: 14 blocks above the player, 6 blocks back on x and z. */
	static BlockPos base;
	static final int SIZE = 12;

	private Rig() { }

	/**
	 * The player's Y at the first {@link #begin}; the player is moved back there
	 * when the cube would reach above the build height.
	 */
	private static Double startY;

	/** Binds the rig to the first player's current position and clears the cube. */
	static void begin(MinecraftServer s) {
		server = s;
		player = s.getPlayerList().getPlayers().get(0);
		level = player.level();
		// Only the first call stores it, so later calls can return the player to that height.
		if (startY == null) startY = player.getY();
		// The cube reaches 14 + 12 = 26 blocks above the player; if that is outside the build
		// height, the player is moved back to startY first.
		if (level.isOutsideBuildHeight(player.blockPosition().above(26))) {
			player.teleportTo(player.getX(), startY, player.getZ());
		}
		base = player.blockPosition().offset(-6, 14, -6);
		clear();
	}

	static BlockPos at(int x, int y, int z) {
		return base.offset(x, y, z);
	}

	/** The inside of the cube, slightly enlarged. */
	static AABB box() {
		// One block beyond each face, so drops resting on the edge are counted: base x 100 covers
		// 99..113.
		return new AABB(base.getX() - 1, base.getY() - 1, base.getZ() - 1,
			base.getX() + SIZE + 1, base.getY() + SIZE + 1, base.getZ() + SIZE + 1);
	}

	static void set(BlockPos p, BlockState s) {
		// Sent to clients, without neighbour shape updates.
		level.setBlock(p, s, 2 | 16);
	}

	static void clear() {
		BlockState air = Blocks.AIR.defaultBlockState();
		for (int x = 0; x < SIZE; x++)
			for (int y = 0; y < SIZE; y++)
				for (int z = 0; z < SIZE; z++)
					set(at(x, y, z), air);
		// Discards drops left by earlier tests so the next grab starts empty.
		grab();
	}

	/**
	 * Fills an X x Y x Z box starting at {@code (x, y, z)}.
	 * @return the cells, in x-then-y-then-z order.
	 */
	static List<BlockPos> cube(int x, int y, int z, int nx, int ny, int nz, Block block) {
		List<BlockPos> cells = new ArrayList<>();
		for (int dx = 0; dx < nx; dx++)
			for (int dy = 0; dy < ny; dy++)
				for (int dz = 0; dz < nz; dz++) {
					BlockPos p = at(x + dx, y + dy, z + dz);
					set(p, block.defaultBlockState());
					cells.add(p);
				}
		return cells;
	}

	static int air(List<BlockPos> cells) {
		int n = 0;
		for (BlockPos p : cells) if (level.getBlockState(p).isAir()) n++;
		return n;
	}

	/** Puts the stack into the player's main hand. */
	static void hold(ItemStack stack) {
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
	}

	static ItemStack pick(int silk, int fortune) {
		ItemStack s = new ItemStack(Items.IRON_PICKAXE);
		// A level of 0 or less leaves that enchantment off.
		if (silk > 0) s.enchant(enchant(Enchantments.SILK_TOUCH), silk);
		if (fortune > 0) s.enchant(enchant(Enchantments.FORTUNE), fortune);
		return s;
	}

	private static Holder<Enchantment> enchant(ResourceKey<Enchantment> key) {
		// Throws when the enchantment is not registered; begin must run first so level is set.
		return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
	}

	/**
	 * One strike at the block through the player's game mode, the real harvest
	 * path, sneaking if asked.
	 */
	static boolean strike(BlockPos pos, boolean sneak) {
		// Sneaking has to be set before destroyBlock so the harvest sees it.
		player.setShiftKeyDown(sneak);
		boolean ok = player.gameMode.destroyBlock(pos);
		// Runs before sneaking is reset.
		Hooks.drain();
		// Reset so later strikes do not inherit sneaking.
		player.setShiftKeyDown(false);
		return ok;
	}

	/**
	 * Ticks all chains until none is left, at most 400 rounds.
	 * @return the number of rounds.
	 */
	static int settle() {
		int n = 0;
		// Stops after 400 rounds so a chain that never ends cannot hang the server. A result of
		// 400 can mean chains are still left.
		while (Chain.count() > 0 && n < 400) {
			Chain.tickAll();
			n++;
		}
		return n;
	}

	/**
	 * Everything that lay around in the plot.
	 * @param items the summed stack counts per item.
	 * @param xp the summed value of all experience orbs.
	 */
	record Loot(Map<Item, Integer> items, int xp) {
		int count(Item item) {
			return items.getOrDefault(item, 0);
		}

		int total() {
			return items.values().stream().mapToInt(Integer::intValue).sum();
		}
	}

	/** Collects and removes the items and experience orbs in the plot: one snapshot per strike. */
	static Loot grab() {
		Map<Item, Integer> items = new HashMap<>();
		int xp = 0;
		for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, box())) {
			// Stacks of the same item are summed.
			items.merge(e.getItem().getItem(), e.getItem().getCount(), Integer::sum);
			// Removed so the next grab does not count them again.
			e.discard();
		}
		for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, box())) {
			xp += orb.getValue();
			orb.discard();
		}
		return new Loot(items, xp);
	}

	/** Plain assert with context: one line in the report states what it compared and with what result. */
	static void check(String name, boolean ok, String detail) {
		SelfTest.record(name, ok, detail);
	}

	static void eq(String name, long expected, long actual) {
		check(name, expected == actual, "expected " + expected + " got " + actual);
	}

	// -- Settings ---------------------------------------------------------------------

	/** The defaults, animation off. */
	static final Config.Values PLAIN = Config.Values.DEFAULTS.animation(false);
}
