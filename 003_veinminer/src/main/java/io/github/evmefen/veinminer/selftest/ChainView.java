package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.blocklook.Fixture;
import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.client.render.ShaderPack;
import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Fx;
import io.github.evmefen.veinminer.server.Tune;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/** Self-test scenes for the break chain, end to end. */
final class ChainView {

    /**
     * Each name matches a case in build's switch; "small" has no case of its own and takes the
     * default branch.
     */
    static final String[] SUBJECTS = {"small", "cave", "modded", "glow", "still", "stilldown", "stillturf", "goldcube", "board", "veinam", "veinpm", "veinfar", "veinsolo", "veinangle"};

    /** Number of ore blocks in a vein. */
    static private int VEIN = 30;

    /**
     * Sets how many cells blob returns and what finish expects to break and drop. n must not
     * exceed blob's 180 candidate cells less any avoided ones (179 for vein subjects, which ask
     * for n + 1); otherwise List.subList throws.
     */
    static void vein(int n) { VEIN = n; }

    /** Still subjects swap the front cells for resting stand-ins instead of breaking a chain. */
    private static boolean still;

    /**
     * Holds the subject of the last build; aim, strike and the swap task branch on it.
     */
    private static String builtSubject = "";

    /** Set from the server thread once the stand-ins are in place. */
    private static volatile boolean swapped;

    /**
     * Counts the cells swapped by the still task; finish compares it with Fx.liveCount().
     */
    private static int resting;

    /**
     * Captured only on the first build, so each leave returns the player to where the whole run
     * began, not to the previous scene.
     */
    private static Vec3 home;

    /**
     * Set by strike; until then done stays false, so polling before the strike cannot end the
     * scene.
     */
    private static volatile boolean started;

    private static List<BlockPos> cells;

    private static Block ore;

    private static Item drop;

    /**
     * Holds the absolute eye position; strike uses it to choose the hit cell and finish uses it to
     * measure loot distances.
     */
    private static Vec3 eye;

    /**
     * Computed in build and reused by aim and by the scene JSON.
     */
    private static float yaw, pitch;

    private ChainView() {}

    /** Lays out the subject and places the player at its camera, facing the aim point. */
    static void build(MinecraftServer server, String subject) {
        // Must run first, because the lines below read Rig.player and Rig.level.
        Rig.begin(server);
        if (home == null) home = Rig.player.position();
        // Default config and a reset Tune keep settings from earlier tests from changing how the
        // chain behaves.
        Config.use(Config.Values.DEFAULTS);
        Tune.reset();
        started = false;
        // Still subjects are the three still* names plus goldcube and board; the rest break a real
        // chain.
        still = subject.startsWith("still") || subject.equals("goldcube") || subject.equals("board");
        builtSubject = subject;
        swapped = false;

        // Freeze time and weather for the shot.
        command("gamerule advance_time false");
        command("gamerule advance_weather false");
        // veinam, veinfar and veinsolo use clock 4800, veinpm and veinangle use 7200, and every
        // other subject uses noon.
        command("time set " + (subject.equals("veinam") || subject.equals("veinfar") || subject.equals("veinsolo")
                ? "4800" : (subject.equals("veinpm") || subject.equals("veinangle") ? "7200" : "noon")));
        command("weather clear");
        // The weather command sets the weather state; these two lines zero the level's current
        // rain and thunder levels at once.
        Rig.level.setRainLevel(0f);
        Rig.level.setThunderLevel(0f);

        Vec3 cam, aim;
        switch (subject) {
            case "cave", "glow", "still", "stilldown", "stillturf", "goldcube" -> {
                // A stone box with a hollow room for the player.
                Rig.cube(0, 0, 0, 12, 12, 12, Blocks.STONE);
                Rig.cube(1, 1, 5, 10, 5, 6, Blocks.AIR);
                if (subject.startsWith("still")) {
                    // A shaft above the stand-ins and a dim light block.
                    Rig.cube(5, 6, 8, 2, 6, 2, Blocks.AIR);
                    Rig.set(Rig.at(5, 3, 7), Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 3));
                } else if (!subject.equals("goldcube")) {
                    Rig.set(Rig.at(2, 3, 5), Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH));
                    Rig.set(Rig.at(9, 3, 5), Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH));
                }
                // glow is true for every subject in this branch except cave, so the still subjects
                // and goldcube also get a diamond drop. The drop is only checked for breaking
                // subjects: coal for cave, diamond for glow.
                boolean glow = !subject.equals("cave");
                ore = subject.equals("goldcube") ? Blocks.GOLD_ORE : (subject.startsWith("still") ? Blocks.COPPER_ORE : (glow ? Blocks.DIAMOND_ORE : Blocks.COAL_ORE));
                drop = glow ? Items.DIAMOND : Items.COAL;
                cells = blob(5.5, 3.5, 3.0);
                cam = new Vec3(8, 1, 8.5);
                aim = new Vec3(5.5, 3.6, 5.0);
                if (subject.equals("goldcube")) {
                    // A plain 3x3x3 cube, lit from the near corner.
                    cells = new ArrayList<>();
                    // Replaces the blob with 27 cells: x 4..6, y 1..3, z 6..8.
                    for (int x = 4; x <= 6; x++) for (int y = 1; y <= 3; y++) for (int z = 6; z <= 8; z++) cells.add(Rig.at(x, y, z));
                    cam = new Vec3(9.3, 3.2, 10.3);
                    aim = new Vec3(5.6, 2.4, 7.4);
                    Rig.set(Rig.at(9, 5, 10), Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15));
                }
                if (subject.equals("stilldown")) {
                    // Cells in the floor, seen from above.
                    cells = new ArrayList<>();
                    // Twelve floor cells at y 0 (x 4..7, z 6..8), placed below the raised camera.
                    for (int x = 4; x <= 7; x++) for (int z = 6; z <= 8; z++) cells.add(Rig.at(x, 0, z));
                    cam = new Vec3(5.5, 4.2, 10.5);
                    aim = new Vec3(5.5, 0.5, 7.0);
                }
            }
            case "board" -> {
                // Two rows of mixed blocks against a stone wall.
                Rig.cube(0, 0, 0, 14, 1, 10, Blocks.STONE);
                Rig.cube(0, 1, 0, 14, 6, 2, Blocks.STONE);
                Rig.cube(7, 5, 0, 7, 1, 10, Blocks.STONE);
                Rig.set(Rig.at(11, 3, 2), Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14));
                BlockState[] kinds = {
                    Blocks.STONE.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState(),
                    Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true),
                    Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
                    Blocks.GOLD_ORE.defaultBlockState(), Blocks.DIAMOND_ORE.defaultBlockState(),
                    Blocks.GLASS.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState()};
                cells = new ArrayList<>();
                // Eight kinds fill two rows in opposite orders. At i = 0 the bottom row gets stone
                // and the top row gets planks; at i = 7 it is the reverse. This gives 16 cells,
                // which this branch places itself, so the ore fill below skips board.
                for (int i = 0; i < kinds.length; i++) {
                    Rig.set(Rig.at(2 + i, 1, 2), kinds[i]);
                    Rig.set(Rig.at(2 + i, 2, 2), kinds[kinds.length - 1 - i]);
                    cells.add(Rig.at(2 + i, 1, 2));
                    cells.add(Rig.at(2 + i, 2, 2));
                }
                ore = Blocks.STONE;
                drop = Items.COBBLESTONE;
                cam = new Vec3(10.5, 1, 7.5);
                aim = new Vec3(5.5, 1.6, 2.5);
            }
            case "veinam", "veinpm", "veinfar", "veinsolo", "veinangle" -> {
                backdrop(Blocks.GRASS_BLOCK);
                ore = Blocks.IRON_ORE;
                drop = Items.RAW_IRON;
                // (5,2,3) is kept out of the candidates, so it stays stone from the backdrop. Only
                // the first VEIN candidates are taken.
                List<BlockPos> wide = blob(5.5, 2.5, 3.2, VEIN + 1, List.of(Rig.at(5, 2, 3)));
                cells = new ArrayList<>(wide.subList(0, VEIN));
                // The vein always includes the block in front of the player.
                if (!cells.contains(Rig.at(5, 2, 4))) {
                    cells.remove(cells.size() - 1);
                    cells.add(0, Rig.at(5, 2, 4));
                }
                cam = new Vec3(5.5, 1, 8.5);
                if (subject.equals("veinfar")) {
                    Rig.cube(0, 0, 12, 12, 1, 4, Blocks.GRASS_BLOCK);
                    // veinfar extends the floor and moves the camera five blocks farther back than
                    // the other vein shots.
                    cam = new Vec3(5.5, 1, 13.5);
                }
                aim = new Vec3(5.5, 2.6, 0.0);
                if (subject.equals("veinangle")) {
                    Rig.cube(0, 0, 12, 16, 1, 4, Blocks.GRASS_BLOCK);
                    Rig.cube(12, 0, 5, 4, 1, 7, Blocks.GRASS_BLOCK);
                    cam = new Vec3(11.5, 1, 12.5);
                    aim = new Vec3(5.5, 2.6, 4.5);
                }
            }
            case "modded" -> {
                // A modded ore vein with coal beside it.
                backdrop(Blocks.GRASS_BLOCK);
                cells = blob(7.0, 3.5, 3.0);
                ore = TestBlocks.tin;
                drop = TestBlocks.tin.asItem();
                for (BlockPos p : cells) Rig.set(p, TestBlocks.tin.defaultBlockState());
                // Fourteen coal cells grow around x 2.5 and skip every tin cell, so the tin vein
                // stays whole.
                for (BlockPos p : blob(2.5, 3.0, 3.0, 14, cells)) Rig.set(p, Blocks.COAL_ORE.defaultBlockState());
                cam = new Vec3(8.5, 1, 9.5);
                aim = new Vec3(5.0, 3.4, 5.0);
            }
            default -> {
                backdrop(Blocks.GRASS_BLOCK);
                ore = Blocks.COAL_ORE;
                drop = Items.COAL;
                cells = blob(5.5, 3.5, 3.0);
                cam = new Vec3(8, 1, 8);
                aim = new Vec3(5.5, 3.6, 5.0);
            }
        }
        if (subject.equals("still")) ore = Blocks.COPPER_ORE;
        // modded and board have already placed their own blocks, so only the other subjects are
        // filled with ore here.
        if (!subject.equals("modded") && !subject.equals("board")) {
            for (BlockPos p : cells) Rig.set(p, ore.defaultBlockState());
        }
        if (subject.equals("stillturf")) {
            Block[] ground = {Blocks.GRASS_BLOCK, Blocks.CLAY, Blocks.DIRT, Blocks.PODZOL};
            // stillturf overwrites the placed ore in a cycle of four ground blocks; for example,
            // cell 5 gets ground[1], which is clay.
            for (int i = 0; i < cells.size(); i++) Rig.set(cells.get(i), ground[i % ground.length].defaultBlockState());
        }
        Rig.hold(Rig.pick(0, 0));
        // cam and aim are offsets from the base corner; adding b turns them into world
        // coordinates.
        Vec3 b = Vec3.atLowerCornerOf(Rig.base);
        Vec3 feet = b.add(cam);
        Rig.player.teleportTo(feet.x, feet.y, feet.z);
        eye = feet.add(0, Rig.player.getEyeHeight(), 0);
        Vec3 d = b.add(aim).subtract(eye);
        // Minecraft yaw is 0 facing +z and 180 facing -z. For a point straight north (d.x 0, d.z
        // negative), atan2(-0, negative) gives 180. A positive d.y gives a negative pitch, which
        // looks up.
        yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
        // Vein shots look straight north, level.
        if (subject.startsWith("vein") && !subject.equals("veinangle")) {
            yaw = 180f;
            pitch = 0f;
        }
        Rig.player.setYRot(yaw);
        Rig.player.setXRot(pitch);
        Rig.player.setYHeadRot(yaw);
    }

    /**
     * A stone wall occupies the near z range and a one-high floor of the given block extends in
     * front of it toward the camera.
     */
    private static void backdrop(Block floor) {
        Rig.cube(0, 0, 0, 12, 12, 5, Blocks.STONE);
        Rig.cube(0, 0, 5, 12, 1, 7, floor);
    }

    /** Nearest-first cells around (cx, cy, cz), jittered so the shape is not a crystal. */
    private static List<BlockPos> blob(double cx, double cy, double cz) {
        return blob(cx, cy, cz, VEIN, List.of());
    }

    /**
     * Candidates are x 0..11, y 1..5 and z 2..4 relative to the base, which is 180 cells less the
     * avoided ones. They are sorted by weighted distance plus jitter, and the first n are
     * returned. For centre (5.5, 3.5, 3.0), cell (5,3,3) scores 0, cell (6,3,3) scores 1.0 and
     * cell (5,3,4) scores 1.6, each before jitter.
     */
    private static List<BlockPos> blob(double cx, double cy, double cz, int n, List<BlockPos> avoid) {
        List<BlockPos> all = new ArrayList<>();
        for (int x = 0; x < 12; x++)
            for (int y = 1; y < 6; y++)
                for (int z = 2; z <= 4; z++) {
                    BlockPos p = Rig.at(x, y, z);
                    if (!avoid.contains(p)) all.add(p);
                }
        all.sort(Comparator.comparingDouble(p -> {
            int dx = p.getX() - Rig.base.getX(), dy = p.getY() - Rig.base.getY(), dz = p.getZ() - Rig.base.getZ();
            // The jitter comes from a hash of the relative coordinates, so it is the same on every
            // run. Its low 8 bits scale to 0..0.9.
            double jitter = (((dx * 73856093) ^ (dy * 19349663) ^ (dz * 83492791)) & 0xff) / 255.0 * 0.9;
            // Depth and height weigh more than width, so the vein spreads sideways.
            double dz2 = (dz - cz) * 1.6;
            return Math.sqrt((dx + 0.5 - cx) * (dx + 0.5 - cx) + (dy + 0.5 - cy) * (dy + 0.5 - cy) * 1.4 + dz2 * dz2) + jitter;
        }));
        return new ArrayList<>(all.subList(0, n));
    }

    private static void command(String cmd) {
        // Runs as the player's command source with output suppressed; Rig.begin must already have
        // set Rig.player.
        Rig.server.getCommands().performPrefixedCommand(Rig.player.createCommandSourceStack().withSuppressedOutput(), cmd);
    }

    /** Keeps the client camera at the angle the scene was built for; the board also calms the client's weather and vignette. */
    static void aim(Minecraft mc) {
        // For board only: clouds off, the fixture is held still, the mouse is released, and the
        // vignette brightness is set to 1 minus the light at the eye, clamped to 0..1. For
        // example, a lit value of 0.8 gives 0.2.
        if (builtSubject.equals("board")) {
            mc.options.cloudStatus().set(CloudStatus.OFF);
            Fixture.still(true);
            mc.mouseHandler.releaseMouse();
            Veinminer.LOG.info("board still: rain {} thunder {}", mc.level.getRainLevel(1), mc.level.getThunderLevel(1));
            Veinminer.LOG.info("board still: client clock {} server clock {} advance_time {}", mc.level.getOverworldClockTime(), Rig.level.getOverworldClockTime(), Rig.server.getGlobalGameRules().get(GameRules.ADVANCE_TIME));
            BlockPos at = BlockPos.containing(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
            float lit = Lightmap.getBrightness(mc.level.dimensionType(), mc.level.getMaxLocalRawBrightness(at));
            mc.gui.hud.vignetteBrightness = Mth.clamp(1f - lit, 0f, 1f);
            mc.level.setRainLevel(0f);
            mc.level.setThunderLevel(0f);
        }
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        // Setting the previous-tick rotation as well keeps the angle the same between ticks, so
        // render interpolation does not drift away from the built angle.
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    /** Breaks the vein, or for still subjects swaps the front cells for stand-ins after a delay. */
    static void strike(MinecraftServer server) {
        // started is set at once, but done also waits for swapped, which only the delayed task
        // sets.
        if (still) {
            started = true;
            // Wait off-thread, then swap on the server thread.
            Thread t = new Thread(() -> {
                // If the sleep is interrupted the task ends, swapped stays false and done never
                // turns true.
                try { Thread.sleep(1800); } catch (InterruptedException e) { return; }
                // The world edits are posted to the server thread instead of being made from this
                // helper thread.
                server.execute(() -> {
                    // stilldown, goldcube and board swap all of their cells; the other still
                    // subjects swap only the row at base z + 4.
                    List<BlockPos> front = cells.stream().filter(p -> builtSubject.equals("stilldown") || builtSubject.equals("goldcube") || builtSubject.equals("board") || p.getZ() == Rig.base.getZ() + 4).toList();
                    Veinminer.LOG.info("board swap: server clock {}", Rig.level.getOverworldClockTime());
                    // Written before the swap, so it describes the blocks as they stood.
                    SelfTest.writeFrameFile(builtSubject, "scene.json", scene(front));
                    // Set before the swap loop, from the same list the loop walks; finish expects
                    // that many live Fx.
                    resting = front.size();
                    for (BlockPos p : front) {
                        BlockState was = Rig.level.getBlockState(p);
                        Veinminer.LOG.info("still swap {} {}", p, was.getBlock());
                        // The cell is cleared first, and then Fx.still gets the block state it
                        // held before.
                        Rig.set(p, Blocks.AIR.defaultBlockState());
                        Fx.still(Rig.level, was, p);
                    }
                    swapped = true;
                });
            });
            // A daemon thread does not keep the JVM running if the game exits before the delay
            // ends.
            t.setDaemon(true);
            t.start();
            return;
        }

        // Hit the front-row cell nearest the eye.
        BlockPos hit = cells.stream().filter(p -> p.getZ() == Rig.base.getZ() + 4).min(Comparator.comparingDouble(p -> p.distToCenterSqr(eye))).orElse(cells.get(0));
        // veinsolo passes false here and skips the chain-count check.
        Rig.strike(hit, !builtSubject.equals("veinsolo"));
        if (builtSubject.equals("veinsolo")) { started = true; return; }
        // Exactly one chain must exist right after the strike.
        Rig.check("chainview: chain started", Chain.count() == 1, "chains " + Chain.count() + " struck " + hit);
        started = true;
    }

    /** Exposed faces of the swapped cells, relative to the base, with the eye, angles and shader state, as JSON. */
    private static String scene(List<BlockPos> swap) {
        Vec3 e = Rig.player.getEyePosition().subtract(Vec3.atLowerCornerOf(Rig.base));
        List<String> faces = new ArrayList<>();
        for (BlockPos p : swap) {
            BlockPos r = p.subtract(Rig.base);
            for (Direction d : Direction.values()) {
                if (!Rig.level.getBlockState(p.relative(d)).canOcclude()) {
                    faces.add(String.format("[%d,%d,%d,\"%s\",\"%s\"]", r.getX(), r.getY(), r.getZ(), d.getName(),
                            BuiltInRegistries.BLOCK.getKey(Rig.level.getBlockState(p).getBlock()).getPath()));
                }
            }
        }
        // Locale.ROOT keeps '.' as the decimal separator, so the floats stay valid JSON in any
        // locale.
        return String.format(Locale.ROOT, "{\"eye\":[%f,%f,%f],\"yaw\":%f,\"pitch\":%f,\"shaders\":%b,\"faces\":[%s]}%n",
                e.x, e.y, e.z, yaw, pitch, ShaderPack.active(), String.join(",", faces));
    }

    static boolean done() {
        // True once strike has run, no chain remains, and for still subjects the swap task has
        // finished.
        return started && Chain.count() == 0 && (!still || swapped);
    }

    static void finish(MinecraftServer server, String subject) {
        if (still) {
            Rig.eq("chainview " + subject + ": stand-ins resting", resting, Fx.liveCount());
            Fx.clear();
            leave();
            return;
        }

        Rig.eq("chainview " + subject + ": vein of " + VEIN + " all broke", VEIN, Rig.air(cells));
        int items = 0;
        double near = 1e9, far = 0, lowest = 1e9;
        // Stack counts are summed, so one stack of 3 counts as 3. near, far and lowest are used
        // only in the failure message.
        for (ItemEntity e : Rig.level.getEntitiesOfClass(ItemEntity.class, Rig.box())) {
            if (e.getItem().getItem() != drop) continue;
            items += e.getItem().getCount();
            double dist = e.position().distanceTo(eye);
            near = Math.min(near, dist);
            far = Math.max(far, dist);
            lowest = Math.min(lowest, e.getY() - Rig.base.getY());
        }
        Rig.check("chainview " + subject + ": loot is " + VEIN + " items", items == VEIN, "items " + items + " from the eyes " + String.format("%.1f-%.1f", near, far) + " lowest y " + String.format("%.2f", lowest));
        // 0L is passed to match the long parameters of Rig.eq.
        Rig.eq("chainview " + subject + ": no tracked fx left", 0L, Fx.liveCount());
        leave();
    }

    /**
     * Rig.clear runs before the player is teleported back to home.
     */
    private static void leave() {
        Rig.grab();
        Rig.clear();
        Rig.player.teleportTo(home.x, home.y, home.z);
    }
}
