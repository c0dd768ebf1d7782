package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.blocklook.Probe;
import io.github.evmefen.veinminer.Veinminer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs BlockLook's probe in-game over placed block states and records how many
 * of them differ.
 */
final class ProbeScene {
	/** Cells per row of a batch grid. */
	private static final int COLS = 28;
	/**
	 * Cells sit GAP blocks apart, so 28 cells span 28 * 3 = 84 blocks, the width of the sweep
	 * area.
	 */
	private static final int GAP = 3;
	private static final int FLOOR_Y = 14;

	/**
	 * Static so that steps queued now can read values set by steps that run later; the counters
	 * are summed over every probe of a pass.
	 */
	private static BlockPos base;
	private static List<BlockPos> boardCells;
	private static int differ, states, exact, skipped, drifted;

	private ProbeScene() { }

	/** Whether {@code name} runs on this pass. A pass can be narrowed to part
	 *  of a category, {@code probe-sweep:^a} for example. */
	static boolean wanted(String only, String name) {
		return filterOf(only, name) != null;
	}

	/** The part of {@code only} that applies to {@code name}: the empty filter
	 *  means every entry of the category, {@code null} means the category is
	 *  not on this pass. */
	private static String filterOf(String only, String name) {
		// only is a comma-separated list. With "probe-board,probe-sweep:^a", name "probe-sweep"
		// gives "^a", and "probe-board" gives the empty filter.
		for (String t : only.split(",")) {
			if (t.equals(name)) return "";
			if (t.startsWith(name + ":")) return t.substring(name.length() + 1);
		}
		return null;
	}

	/** "probe-board" -> &lt;veinminer.selftest&gt;/probe/probe-board.json */
	private static Path out(String name) {
		// Needs the veinminer.selftest system property; Path.of throws when it is null.
		return Path.of(System.getProperty("veinminer.selftest"), "probe", name + ".json");
	}

	private static void command(MinecraftServer server, String cmd) {
		// Uses the first online player, so at least one player must be connected.
		ServerPlayer player = server.getPlayerList().getPlayers().get(0);
		server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withSuppressedOutput(), cmd);
	}

	/** Fixes the clock and the weather and freezes ticking, so placed states stay
	 *  as they are until the probe reads them. */
	private static void weather(MinecraftServer server) {
		command(server, "time set noon");
		command(server, "weather clear");
		command(server, "gamerule advance_time false");
		command(server, "gamerule advance_weather false");
		command(server, "tick freeze");
	}

	private static void set(MinecraftServer server, BlockPos p, BlockState s) {
		ServerPlayer player = server.getPlayerList().getPlayers().get(0);
		// Flags 2 | 16 send the change to clients without neighbour shape updates, so placed
		// states are not reshaped by their neighbours.
		player.level().setBlock(p, s, 2 | 16);
	}

	/**
	 * A 14x10 board above the player with a stone floor and walls, a light
	 * source, and two rows of sample blocks, then a probe over those blocks.
	 */
	static void board(Script s) {
		s.server(server -> {
			weather(server);
			ServerPlayer player = server.getPlayerList().getPlayers().get(0);
			base = player.blockPosition().offset(-6, FLOOR_Y, -6);
			for (int x = 0; x < 14; x++) {
				for (int z = 0; z < 10; z++) {
					// Air first, then the floor at y 0 overwrites the bottom air block.
					for (int y = 0; y < 7; y++) set(server, base.offset(x, y, z), Blocks.AIR.defaultBlockState());
					set(server, base.offset(x, 0, z), Blocks.STONE.defaultBlockState());
				}
				// Rows z 0 and 1 form a full-height wall at the back of the board.
				for (int y = 1; y < 7; y++)
					for (int z = 0; z < 2; z++)
						set(server, base.offset(x, y, z), Blocks.STONE.defaultBlockState());
			}
			// Only x 7..13 gets a ceiling at y 5; the light block at (11, 3, 2) sits under it.
			for (int x = 7; x < 14; x++)
				for (int z = 0; z < 10; z++)
					set(server, base.offset(x, 5, z), Blocks.STONE.defaultBlockState());
			set(server, base.offset(11, 3, 2), Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14));
			// Two rows, the upper one with the same blocks in reverse order.
			var kinds = new BlockState[] {
				Blocks.STONE.defaultBlockState(),
				Blocks.GRASS_BLOCK.defaultBlockState(),
				Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true),
				Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
				Blocks.GOLD_ORE.defaultBlockState(),
				Blocks.DIAMOND_ORE.defaultBlockState(),
				Blocks.GLASS.defaultBlockState(),
				Blocks.OAK_PLANKS.defaultBlockState(),
			};
			// The run step reads this field after the wait, not when the script is built. Holds 16
			// cells, the lower then the upper block of each column x 2..9.
			boardCells = new ArrayList<>();
			for (int i = 0; i < kinds.length; i++) {
				set(server, base.offset(2 + i, 1, 2), kinds[i]);
				set(server, base.offset(2 + i, 2, 2), kinds[kinds.length - 1 - i]);
				boardCells.add(base.offset(2 + i, 1, 2));
				boardCells.add(base.offset(2 + i, 2, 2));
			}
		})
		.waitTicks(80)
		.run(mc -> runProbe(mc, "probe-board", boardCells));
	}

	/**
	 * Every {@code MODEL} state in the game, or those of the blocks whose path
	 * matches the pass's filter. The count is announced in the log.
	 */
	static void sweep(Script s, String only) {
		// A filter such as "probe-sweep:^a" limits the sweep to the block names that match it.
		String filter = filterOf(only, "probe-sweep");
		List<BlockState> all = new ArrayList<>();
		for (Block b : BuiltInRegistries.BLOCK) {
			// A null filter (pass not wanted) throws here, so callers check wanted first.
			// String.matches tests the whole path against the regex.
			if (!filter.isEmpty()
				&& !BuiltInRegistries.BLOCK.getKey(b).getPath().matches(filter)) continue;
			for (BlockState st : b.getStateDefinition().getPossibleStates())
				if (st.getRenderShape() == RenderShape.MODEL) all.add(st);
		}
		// 784 per batch: a 28x28 grid, 3 blocks apart, so a row is 84 wide.
		// One batch is one probe file.
		int per = COLS * COLS;
		// Rounds up: 2000 states give 3 batches, the last with 2000 - 1568 = 432. No states give
		// no batches, and the pass then fails because states is 0.
		int batches = (all.size() + per - 1) / per;
		s.run(mc -> {
			// Reset inside a step, so it happens when the script reaches it, before the first
			// batch is counted.
			drifted = skipped = states = differ = exact = 0;
			Veinminer.LOG.info("probe-sweep: {} states with a model in {} batches", all.size(), batches);
		});
		s.server(server -> {
			weather(server);
			ServerPlayer player = server.getPlayerList().getPlayers().get(0);
			// An 84x84 area around the player, 14 blocks up.
			base = player.blockPosition().offset(-42, FLOOR_Y, -42);
			// Stone floor plus 3 layers of air above it.
			for (int x = 0; x < 84; x++)
				for (int z = 0; z < 84; z++) {
					set(server, base.offset(x, 0, z), Blocks.STONE.defaultBlockState());
					// Only y 1 holds cells; the layers above stay empty.
					for (int y = 1; y < 4; y++)
						set(server, base.offset(x, y, z), Blocks.AIR.defaultBlockState());
				}
		}).waitTicks(60);
		// Cells whose state changed in the world before the probe are excluded from it.
		for (int b = 0; b < batches; b++) {
			int batch = b;
			// The last batch can be shorter than 784.
			List<BlockState> part = all.subList(batch * per, Math.min(all.size(), (batch + 1) * per));
			// Filled by the placing step and read by the run step; index i matches part.get(i).
			List<BlockPos> cells = new ArrayList<>();
			// Clear the grid before every batch: a partly filled batch would
			// otherwise keep states from the previous one.
			s.server(server -> {
				cells.clear();
				// Clears all 784 cells, not just the ones this batch will fill.
				for (int x = 0; x < COLS; x++)
					for (int z = 0; z < COLS; z++)
						set(server, base.offset(x * GAP, 1, z * GAP), Blocks.AIR.defaultBlockState());
			}).waitTicks(30).server(server -> {
				for (int i = 0; i < part.size(); i++) {
					// Row-major order: i = 30 goes to x = 2 * 3 = 6, z = 1 * 3 = 3.
					BlockPos p = base.offset((i % COLS) * GAP, 1, (i / COLS) * GAP);
					set(server, p, part.get(i));
					cells.add(p);
				}
			}).waitTicks(60).run(mc -> {
				// What actually got placed. States that came back different are
				// counted as drifted, and the first 25 are logged.
				List<BlockPos> kept = new ArrayList<>();
				for (int i = 0; i < cells.size(); i++) {
					// Block states are shared instances, so == compares the state. drifted keeps
					// counting past 25, and logging stops after the first 25 of the whole sweep.
					if (mc.level.getBlockState(cells.get(i)) == part.get(i)) kept.add(cells.get(i));
					else if (drifted++ < 25) Veinminer.LOG.info("probe-sweep drift {}: wanted {} found {}",
						cells.get(i), part.get(i), mc.level.getBlockState(cells.get(i)));
				}
				// Files are named probe-sweep-00, probe-sweep-01 and so on.
				runProbe(mc, "probe-sweep-" + String.format("%02d", batch), kept);
			});
		}
		s.server(server -> command(server, "tick unfreeze"));
		// Passes only when no cell differs and at least one state was probed.
		s.run(mc -> SelfTest.record("probe-sweep", differ == 0 && states > 0,
			"BlockLook probe: " + states + " states, " + exact + " exact, " + differ + " differ"
				+ " (" + skipped + " skipped, " + drifted + " changed in the world before the probe)"));
	}

	private static void runProbe(Minecraft mc, String name, List<BlockPos> cells) {
		try {
			Probe.Result r = Probe.run(mc.level, cells, out(name));
			states += r.states();
			exact += r.exact();
			differ += r.differ();
			skipped += r.skipped();
			// Only the board records its own result; sweep batches only add to the totals, which
			// are recorded once at the end.
			if (name.equals("probe-board")) SelfTest.record(name, r.differ() == 0 && r.states() > 0, r.summary());
		} catch (Exception e) {
			// A failed probe becomes a failed entry instead of stopping the script, and it adds
			// nothing to the totals.
			SelfTest.record(name, false, e.toString());
		}
	}
}
