/*
 * Runs self-test checks for the ground groups (dirt, sand, gravel, clay) in two kinds. The instant
 * checks run in one `instant` call: they read the shipped group data, merge test group files, mine
 * blobs with shovels and other tools, and drive the config command. The falling-sand scenes run in
 * order: `start` builds and strikes a fixture, `poll` is called repeatedly from the client and
 * queues one `sample` on the server thread each time until it reports the scene as ended, and
 * `finish` checks the recorded counters and clears the arena. The static counters and `cells` are
 * shared by these three steps, and `gen` keeps samples from one scene out of the next.
 */
package io.github.evmefen.veinminer.selftest;

import com.google.gson.JsonParser;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.GroupData;
import io.github.evmefen.veinminer.server.GroupDef;
import io.github.evmefen.veinminer.server.Groups;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Checks of the ground groups: the shipped data, the config merge, real
 * mining of dirt and other grounds by a shovel, the config command, and the
 * falling-sand scenes.
 */
final class GroundScene {

    /**
     * Scene names accepted by the switches in `start` and `finish`; any other name makes either
     * method throw IllegalArgumentException.
     */
    static final List<String> LIVE = List.of("column", "blob", "column_instant", "suspicious", "halted");
    /**
     * Height of the sand column, which is also the expected number of air cells and sand items in
     * both column scenes.
     */
    private static final int COLUMN = 10;

    /**
     * Generation counter, bumped by `begin` and `finish`. `poll` captures it when it queues a
     * sample, so a sample that runs after its scene was finished or restarted sees a different
     * value and changes nothing. It is volatile because `poll` reads it on the client thread.
     */
    private static volatile int gen;
    /**
     * Set by `sample` after 12 quiet samples in a row. `poll` returns it before its own queued
     * sample has run, so it reflects earlier samples only.
     */
    private static volatile boolean ended;
    /**
     * Per-scene counters cleared by `begin`. `ticks` counts samples, not server ticks. `firstFall`
     * and `haltAt` are sample numbers, with -1 meaning not seen yet. `quiet` is the current run of
     * quiet samples.
     */
    private static int ticks, maxFalling, firstFall, haltAt, quiet;
    /**
     * Recorded at the first chain stop: the chain's mined count (-1 until then), the cells still
     * sand, and how many of those had no scheduled tick.
     */
    private static int minedAtHalt, bare, leftAtHalt;
    /**
     * Makes the shovel swap in the halted scene happen at most once.
     */
    private static boolean swapped;
    /** The scene's sand cells (column or blob). */
    private static List<BlockPos> cells = List.of();

    private GroundScene() {
    }

    /**
     * A new stack each call, so its damage value starts at zero for the durability checks.
     */
    private static ItemStack shovel() {
        return new ItemStack(Items.IRON_SHOVEL);
    }

    /**
     * Keeps the live config across `SceneHelpers.arena()`, so a config set before `reset` stays in
     * force for the next check. The result of `Rig.grab()` is thrown away here, so items from an
     * earlier check do not enter the next count.
     */
    private static void reset() {
        var keep = Config.get();
        SceneHelpers.arena();
        Config.use(keep);
        Rig.grab();
    }

    /** A 3x3x3 dirt blob with grass on top. */
    private static List<BlockPos> dirtBlob() {
        // The cube spans y 1 to 3 above the base, so the layer matching `Rig.at(0, 3, 0)` (9 of
        // the 27 cells) is turned to grass. The grass cells stay in the returned list and count
        // toward the 27.
        var blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.DIRT);
        for (BlockPos p : blob) {
            if (p.getY() == Rig.at(0, 3, 0).getY()) {
                Rig.set(p, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        return blob;
    }

    /**
     * Scans the whole 12x12x12 arena (1728 lookups), so sand that fell outside `cells` is still
     * found.
     */
    private static List<BlockPos> blocks(Block block) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                for (int z = 0; z < 12; z++) {
                    if (Rig.level.getBlockState(Rig.at(x, y, z)).is(block)) {
                        out.add(Rig.at(x, y, z));
                    }
                }
            }
        }
        return out;
    }

    // --- instant checks --------------------------------------------------

    static void instant(MinecraftServer server) {
        // Fresh arena first. `data` and `merge` touch no blocks, the mining checks reset between
        // cases, and a final `reset` leaves the arena clean.
        Rig.begin(server);
        reset();
        data();
        merge();
        dirt();
        shovels();
        loot();
        command(server);
        reset();
    }

    /** The shipped data: dirt/sand/gravel/clay are off groups. */
    private static void data() {
        for (String g : List.of("dirt", "sand", "gravel", "clay")) {
            Rig.check("data: group " + g + " is shipped as tool correct, default off",
                    GroupData.groups().containsKey(g) && GroupData.tool(g) == GroupDef.Tool.CORRECT && !GroupData.defaultOn(g),
                    GroupData.groups().keySet().toString());
        }
        Rig.check("data: the ores keep the pickaxe and are on",
                GroupData.tool("coal") == GroupDef.Tool.PICKAXE && GroupData.defaultOn("coal") && GroupData.defaultOn("tin"),
                "coal/tin");
        // Rows line up with `names` by index: every block in row i must belong to group
        // `names[i]`.
        Block[][] members = {
                {Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM},
                {Blocks.SAND, Blocks.RED_SAND},
                {Blocks.GRAVEL},
                {Blocks.CLAY}
        };
        String[] names = {"dirt", "sand", "gravel", "clay"};
        for (int i = 0; i < names.length; i++) {
            for (Block b : members[i]) {
                Rig.check("data: " + b.getDescriptionId() + " is in " + names[i],
                        names[i].equals(Groups.of(b)), String.valueOf(Groups.of(b)));
            }
        }
        // `DEFAULTS` has no group entries, so `groupOn` falls back to each group's shipped
        // default: off for the four grounds, on for coal.
        Rig.check("data: groups are off with no config entry",
                !Config.Values.DEFAULTS.groupOn("dirt") && !Config.Values.DEFAULTS.groupOn("sand")
                        && !Config.Values.DEFAULTS.groupOn("gravel") && !Config.Values.DEFAULTS.groupOn("clay")
                        && Config.Values.DEFAULTS.groupOn("coal"),
                Config.Values.DEFAULTS.toString());
    }

    /** Merge across files of one group; a config entry overrides the default. */
    private static void merge() {
        // Saved so the `finally` block restores the shipped groups even if a check inside throws.
        var before = GroupData.loaded();
        // `plain` gives only blocks, so its tool and default come from the parser; the `solo`
        // check expects these to be pickaxe and on. `strict` sets both explicitly.
        var plain = GroupDef.parse(JsonParser.parseString("{\"blocks\":\"#a:b\"}")).result().orElseThrow();
        var strict = GroupDef.parse(JsonParser.parseString(
                "{\"blocks\":\"#a:c\",\"tool\":\"correct\",\"default\":false}"))
                .result().orElseThrow();
        try {
            // `a:mix` and `b:mix` share the path `mix` and are merged into one group; `a:solo`
            // stands alone. The merge rule checked below is that one file saying correct, or
            // default false, wins over the others.
            GroupData.apply(Map.of(
                    Identifier.fromNamespaceAndPath("a", "mix"), plain,
                    Identifier.fromNamespaceAndPath("b", "mix"), strict,
                    Identifier.fromNamespaceAndPath("a", "solo"), plain));
            Rig.check("merge: one file saying correct makes the group correct",
                    GroupData.tool("mix") == GroupDef.Tool.CORRECT && GroupData.tool("solo") == GroupDef.Tool.PICKAXE,
                    "tools");
            Rig.check("merge: one file saying default false turns the group off",
                    !GroupData.defaultOn("mix") && GroupData.defaultOn("solo") && GroupData.defaultOn("coal"),
                    "defaults");
            // An entry made with `group(name, value)` overrides the merged default both ways:
            // `mix` (default off) turned on, and `solo` (default on) turned off.
            Rig.check("merge: the config entry beats the default",
                    Config.Values.DEFAULTS.group("mix", true).groupOn("mix")
                            && !Config.Values.DEFAULTS.group("solo", false).groupOn("solo")
                            && !Config.Values.DEFAULTS.groupOn("mix") && Config.Values.DEFAULTS.groupOn("solo"),
                    "groupOn");
        } finally {
            GroupData.apply(before);
        }
        Rig.check("merge: the shipped groups are back",
                GroupData.tool("dirt") == GroupDef.Tool.CORRECT && !GroupData.defaultOn("sand"),
                GroupData.groups().keySet().toString());
    }

    /** Dirt: mined only with dirt on, only by a shovel, only sneaking. */
    private static void dirt() {
        // dirt off: no vein.
        Config.use(Rig.PLAIN);
        // With dirt off the strike is a normal break, so exactly one cell turns to air and one
        // dirt item drops.
        Rig.hold(shovel());
        var blob = dirtBlob();
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt off: a shovel mines the struck block only", 1L, Rig.air(blob));
        Rig.eq("dirt off: its dirt dropped", 1L, Rig.grab().count(Items.DIRT));

        // dirt on: the shovel veins the whole blob, grass included.
        reset();
        Config.use(Rig.PLAIN.group("dirt", true));
        ItemStack tool = shovel();
        Rig.hold(tool);
        blob = dirtBlob();
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt on: the shovel veins the whole 3x3x3 blob, grass top included", 27L, Rig.air(blob));
        Rig.eq("dirt on: 27 dirt items (grass drops dirt)", 27L, Rig.grab().count(Items.DIRT));
        // Struck block plus 26 veined blocks, one point each, gives 27.
        Rig.eq("dirt on: the shovel paid one durability per block", 27L, tool.getDamageValue());

        // durability off: the blob is veined but only the struck block wears.
        reset();
        Config.use(Rig.PLAIN.group("dirt", true).durability(false));
        tool = shovel();
        Rig.hold(tool);
        blob = dirtBlob();
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt, durability off: the blob is veined", 27L, Rig.air(blob));
        // With durability off, only the ordinary break of the struck block costs the shovel a
        // point.
        Rig.eq("dirt, durability off: only the struck block wore the shovel", 1L, tool.getDamageValue());

        // wrong tool: a pickaxe cannot vein dirt.
        reset();
        Config.use(Rig.PLAIN.group("dirt", true));
        Rig.hold(Rig.pick(0, 0));
        blob = dirtBlob();
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt on, pickaxe: no vein", 1L, Rig.air(blob));

        // bare hand: no vein.
        reset();
        // `reset` keeps the dirt-on config from the pickaxe case, so this case and the two after
        // it run with dirt on.
        Rig.hold(ItemStack.EMPTY);
        blob = dirtBlob();
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt on, bare hand: no vein", 1L, Rig.air(blob));

        // a shovel on coal ore: no vein (coal needs a pickaxe).
        reset();
        Rig.hold(shovel());
        // Same cube as the dirt blob but coal ore. Coal's group needs a pickaxe, so the shovel
        // breaks only the struck block.
        var coal = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.COAL_ORE);
        Rig.strike(coal.get(0), true);
        Rig.eq("dirt on, shovel on coal ore: no vein", 1L, Rig.air(coal));

        // not sneaking: no vein.
        reset();
        Rig.hold(shovel());
        blob = dirtBlob();
        // The second argument to `strike` is the sneak flag; the other cases pass true.
        Rig.strike(blob.get(0), false);
        Rig.eq("dirt on, not sneaking: no vein", 1L, Rig.air(blob));
    }

    /** Wooden and netherite shovels mine dirt too. */
    private static void shovels() {
        // Set once before the loop; each `reset` inside the loop keeps it.
        Config.use(Rig.PLAIN.group("dirt", true));
        for (var item : List.of(Items.WOODEN_SHOVEL, Items.NETHERITE_SHOVEL)) {
            reset();
            Rig.hold(new ItemStack(item));
            var blob = dirtBlob();
            Rig.strike(blob.get(0), true);
            Rig.eq("shovels: " + item.getDescriptionId() + " veins the blob", 27L, Rig.air(blob));
        }
    }

    /** Drops: flint from gravel, balls from clay, red sand, and a group off stays unmined. */
    private static void loot() {
        // The config is set before `reset` and survives it. Dirt has no entry here and keeps its
        // default of off.
        Config.use(Rig.PLAIN.group("gravel", true).group("clay", true).group("sand", true));
        reset();
        Rig.hold(shovel());
        var cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.GRAVEL);
        Rig.strike(cells.get(0), true);
        Rig.eq("gravel: the blob is veined", 27L, Rig.air(cells));
        var loot = Rig.grab();
        // A gravel block may drop flint instead of itself, so only the sum of the two must match
        // the 27 cells.
        Rig.eq("gravel: gravel plus flint equals the cells", 27L,
                loot.count(Items.GRAVEL) + loot.count(Items.FLINT));

        reset();
        Rig.hold(shovel());
        cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.CLAY);
        Rig.strike(cells.get(0), true);
        Rig.eq("clay: the blob is veined", 27L, Rig.air(cells));
        // Each clay block drops 4 balls: 27 × 4 = 108.
        Rig.eq("clay: 4 clay balls per cell", 108L, Rig.grab().count(Items.CLAY_BALL));

        reset();
        Rig.hold(shovel());
        cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.RED_SAND);
        Rig.strike(cells.get(0), true);
        Rig.eq("red sand: the blob is veined", 27L, Rig.air(cells));
        Rig.eq("red sand: 27 items", 27L, Rig.grab().count(Items.RED_SAND));

        // a group off is not mined: dirt stays a plain block.
        reset();
        Rig.hold(shovel());
        cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.DIRT);
        // Same config as above, set again after the cube is built; dirt still has no entry, so the
        // strike stays a single break.
        Config.use(Rig.PLAIN.group("gravel", true).group("clay", true).group("sand", true));
        Rig.strike(cells.get(0), true);
        Rig.eq("other groups on, dirt still off: no vein", 1L, Rig.air(cells));
    }

    /** The `/veinminer` command sets groups and writes them to the file. */
    private static void command(MinecraftServer s) {
        // Writes the defaults to the config file. The next check reads `Config.get()`, so it
        // expects the save to make them live as well.
        Config.save(Config.Values.DEFAULTS);
        Rig.check("command: dirt is off in the default config",
                !Config.get().groupOn("dirt") && Config.get().groups().isEmpty(), Config.get().toString());
        Rig.check("command: set groups.dirt true",
                SceneHelpers.run(s, "veinminer set groups.dirt true") && Config.get().groupOn("dirt"), Config.get().toString());
        String text = "";
        try {
            // A failed read puts the exception text into `text`, so the following checks fail and
            // show it as their detail.
            text = Files.readString(Config.file());
        } catch (IOException e) {
            text = e.toString();
        }
        Rig.check("command: the file says dirt true and explains the defaults",
                text.contains("\"dirt\": true") && text.contains("dirt, sand, gravel, clay off"), text);
        // Round trip: the written file, parsed back, must equal the live config.
        Rig.check("command: the file reads back to the live values",
                Config.parse(JsonParser.parseString(text).getAsJsonObject()).equals(Config.get()),
                text);
        Rig.check("command: status runs", SceneHelpers.run(s, "veinminer status"), "status failed");
        Rig.check("command: set groups.dirt false",
                SceneHelpers.run(s, "veinminer set groups.dirt false") && !Config.get().groupOn("dirt"),
                Config.get().toString());
        Rig.check("command: set groups.coal false then true",
                SceneHelpers.run(s, "veinminer set groups.coal false") && !Config.get().groupOn("coal")
                        && SceneHelpers.run(s, "veinminer set groups.coal true") && Config.get().groupOn("coal"),
                Config.get().toString());
        // Leaves the file at the defaults and the live config at `Rig.PLAIN` for later checks.
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
    }

    // --- falling sand, timed across ticks --------------------------------

    private static AABB wide() {
        // Covers the 12-block arena plus a 2-block margin on each side (base − 2 to base + 14), so
        // a falling block just outside the arena is still counted.
        return new AABB(Rig.base.getX() - 2, Rig.base.getY() - 2, Rig.base.getZ() - 2,
                Rig.base.getX() + 12 + 2, Rig.base.getY() + 12 + 2, Rig.base.getZ() + 12 + 2);
    }

    /**
     * Clears the arena and drops, turns sand on with the given animation flag, and zeroes every
     * counter. The closing `gen++` makes any sample still queued from an earlier scene return at
     * once.
     */
    private static void begin(boolean animation) {
        SceneHelpers.arena();
        Rig.grab();
        Config.use(Config.Values.DEFAULTS.animation(animation).group("sand", true));
        Rig.hold(shovel());
        ticks = 0;
        maxFalling = 0;
        firstFall = -1;
        haltAt = -1;
        quiet = 0;
        minedAtHalt = -1;
        bare = 0;
        leftAtHalt = 0;
        swapped = false;
        ended = false;
        gen++;
    }

    static void start(MinecraftServer server, String name) {
        Rig.begin(server);
        switch (name) {
            case "column" -> {
                begin(true);
                // A 1x10x1 sand column; which cell is struck depends on the list order that
                // `Rig.cube` returns.
                cells = Rig.cube(4, 1, 5, 1, COLUMN, 1, Blocks.SAND);
                Rig.strike(cells.get(0), true);
                // With animation on, the vein is mined over later ticks by one `Chain`, which must
                // already exist right after the strike.
                Rig.eq("column: the chain started", 1L, Chain.count());
            }
            case "column_instant" -> {
                begin(false);
                cells = Rig.cube(4, 1, 5, 1, COLUMN, 1, Blocks.SAND);
                Rig.strike(cells.get(0), true);
                // With animation off, no chain is made and all ten cells are air before the strike
                // returns.
                Rig.eq("column, no animation: no chain, the vein broke at once", 0L, Chain.count());
                Rig.eq("column, no animation: all cells air right away", COLUMN, Rig.air(cells));
            }
            case "blob" -> {
                begin(true);
                cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.SAND);
                // The struck cell (4, 1, 3) is the bottom-centre cell, the same cell the
                // suspicious scene turns into suspicious sand.
                Rig.strike(Rig.at(4, 1, 3), true);
                Rig.eq("blob: the chain started", 1L, Chain.count());
            }
            case "suspicious" -> {
                // a 3x3x3 blob with a suspicious sand in the bottom centre:
                // every other cell is sand, the suspicious one must survive
                // with its block entity while the rest is mined.
                begin(true);
                cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.SAND);
                var be = Rig.at(4, 1, 3);
                Rig.set(be, Blocks.SUSPICIOUS_SAND.defaultBlockState());
                // Copied into an ArrayList so the suspicious cell can be removed. `cells` then
                // holds the 26 sand cells that `finish` expects to be air.
                cells = new ArrayList<>(cells);
                cells.remove(be);
                Rig.check("suspicious: the fixture has a block entity",
                        Rig.level.getBlockEntity(be) != null, "no block entity");
                // Strikes a plain sand cell, never the suspicious one, since that cell was removed
                // from the list.
                Rig.strike(cells.get(0), true);
                Rig.eq("suspicious: the chain started", 1L, Chain.count());
            }
            case "halted" -> {
                // a 3x3x3 blob; the chain is expected to stop part-way.
                begin(true);
                cells = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.SAND);
                Rig.strike(Rig.at(4, 1, 3), true);
                Rig.eq("halted: the chain started", 1L, Chain.count());
            }
            default -> throw new IllegalArgumentException(name);
        }
    }

    /**
     * The sample runs later on the integrated server's thread. The returned `ended` comes from
     * samples that have already run.
     */
    static boolean poll(Minecraft mc, String name) {
        final int g = gen;
        mc.getSingleplayerServer().execute(() -> sample(g, name));
        return ended;
    }

    /** Runs on the server thread: one tick of samples. */
    private static void sample(int g, String name) {
        // Stale or surplus samples return without counting a tick.
        if (g != gen || ended) {
            return;
        }
        ticks++;

        // Counts falling block entities in the widened box. The scenes expect none at all, except
        // after the halt in the halted scene.
        int falling = Rig.level.getEntitiesOfClass(FallingBlockEntity.class, wide()).size();
        maxFalling = Math.max(maxFalling, falling);
        if (falling > 0 && firstFall < 0) {
            firstFall = ticks;
        }

        List<Chain> chains = Chain.active();
        // Only the first stopped chain is recorded. Once `haltAt` is set this block is skipped, so
        // `leftAtHalt` and `bare` are counted once.
        if (haltAt < 0) {
            for (Chain c : chains) {
                if (c.stopped()) {
                    haltAt = ticks;
                    minedAtHalt = c.mined();
                    // Counted at the stop: the cells still sand then, and
                    // those of them without a scheduled tick.
                    for (BlockPos p : cells) {
                        if (Rig.level.getBlockState(p).is(Blocks.SAND)) {
                            leftAtHalt++;
                            // A sand cell with no scheduled tick would not fall on its own;
                            // `halted` expects `bare` to stay 0.
                            if (!Rig.level.getBlockTicks().hasScheduledTick(p, Blocks.SAND)) {
                                bare++;
                            }
                        }
                    }
                }
            }
        }
        // Swaps in a fresh shovel once the first active chain has mined at least 8 blocks. The
        // halted checks then expect that chain to stop with at least 8 mined and at least one cell
        // left.
        if (name.equals("halted") && !swapped && !chains.isEmpty() && chains.get(0).mined() >= 8) {
            // swap in a fresh shovel once eight blocks are mined.
            swapped = true;
            Rig.hold(shovel());
        }

        // Any running chain or falling entity breaks the quiet run. The scene ends only after 12
        // quiet samples in a row, which gives leftover sand time to start falling.
        quiet = (Chain.count() == 0 && falling == 0) ? quiet + 1 : 0;
        ended = quiet >= 12;
    }

    static void finish(MinecraftServer server, String name) {
        // Makes samples still queued from `poll` return without touching the counters being
        // checked.
        gen++;
        Rig.eq(name + ": no chain left", 0L, Chain.count());
        switch (name) {
            // `column_instant` gets the same checks, with its `maxFalling` sampled after the
            // blocks were already gone.
            case "column", "column_instant" -> whole(name, COLUMN);
            case "blob" -> whole(name, 27);
            case "suspicious" -> {
                Rig.eq("suspicious: every other sand cell mined", 26L, Rig.air(cells));
                Rig.check("suspicious: the suspicious sand stays, with its block entity",
                        Rig.level.getBlockState(Rig.at(4, 1, 3)).is(Blocks.SUSPICIOUS_SAND)
                                && Rig.level.getBlockEntity(Rig.at(4, 1, 3)) != null,
                        Rig.level.getBlockState(Rig.at(4, 1, 3)).toString());
                // The suspicious sand must never fall as an entity, at any sample.
                Rig.eq("suspicious: no falling block entity at any tick", 0L, maxFalling);
                Rig.eq("suspicious: 26 sand items", 26L, Rig.grab().count(Items.SAND));
            }
            case "halted" -> halted();
            default -> throw new IllegalArgumentException(name);
        }
        // Empties the hand and clears the arena and drops, so the next scene or check starts bare.
        Rig.hold(ItemStack.EMPTY);
        SceneHelpers.arena();
        Rig.grab();
    }

    /**
     * Checks that every cell was mined with no falling entity at any sample, that no sand is left
     * anywhere in the arena, and that one sand item dropped per cell.
     */
    private static void whole(String name, int count) {
        Rig.eq(name + ": no falling block entity at any tick of " + ticks + " ticks", 0L, maxFalling);
        Rig.eq(name + ": every cell is air", count, Rig.air(cells));
        Rig.eq(name + ": no sand block anywhere", 0L, blocks(Blocks.SAND).size());
        Rig.eq(name + ": sand items equal the cells", count, Rig.grab().count(Items.SAND));
    }

    private static void halted() {
        // The arithmetic treats the struck block as not counted by `mined()`, so 27 cells minus
        // (mined + 1) is left. For example, 8 mined leaves 26 − 8 = 18.
        int left = 26 - minedAtHalt;
        Rig.check("halted: the chain stopped part-way", minedAtHalt >= 8 && left >= 1,
                "mined " + minedAtHalt + ", left " + left);
        // The count taken in `sample` at the stop must match the figure worked out from
        // `minedAtHalt`.
        Rig.eq("halted: the sand left at the stop was counted", left, leftAtHalt);
        // nothing was left hovering: every leftover cell had a scheduled tick
        // the moment the chain stopped...
        Rig.eq("halted: every leftover sand cell has a scheduled tick right after the stop",
                0L, bare);
        // ...and the first one fell within 6 ticks of the stop.
        Rig.check("halted: the leftover sand fell within 6 ticks of the stop",
                firstFall >= 0 && haltAt >= 0 && firstFall - haltAt <= 6,
                "halt " + haltAt + ", first fall " + firstFall);
        // the leftover sand is exactly the unmined cells, all landed, and
        // every mined sand item dropped.
        List<BlockPos> sand = blocks(Blocks.SAND);
        // The leftover cells must end as sand blocks again, so they landed rather than dropping as
        // items.
        Rig.eq("halted: the leftover sand is all still sand blocks", left, sand.size());
        boolean hover = false;
        // Any sand with air directly below it is hovering; one such block fails the check.
        for (BlockPos p : sand) {
            hover |= Rig.level.getBlockState(p.below()).isAir();
        }
        Rig.check("halted: no sand hovers", !hover, sand.toString());
        // Mined sand is everything but the leftover: with 18 left, 27 − 18 = 9 items, which is the
        // 8 chain-mined blocks plus the struck one.
        Rig.eq("halted: the mined sand dropped", 27 - left, Rig.grab().count(Items.SAND));
    }
}
