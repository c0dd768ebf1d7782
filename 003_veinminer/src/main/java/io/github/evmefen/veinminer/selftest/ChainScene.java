package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.core.Arc;
import io.github.evmefen.veinminer.core.Delays;
import io.github.evmefen.veinminer.core.StandKeys;
import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Fx;
import io.github.evmefen.veinminer.server.Tune;
import io.github.evmefen.veinminer.server.Vein;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Self-test scenes for the animated vein chain. */
final class ChainScene {
    private ChainScene() {}

    private static final Identifier COAL_SEQUENCE =
        Identifier.withDefaultNamespace("blocks/coal_ore");

    /** Where the player stood when the run began. */
    private static Vec3 home;

    /** Set once the real-tick chain has started. */
    private static volatile boolean realStarted;
    /** Blocks of the real-tick chain, checked by {@link #realCheck}. */
    private static List<BlockPos> realCells;

    /** Runs the stepped chain scenes, then restores config, tune, the arena and the player's position. */
    static void manual(MinecraftServer server) {
        Rig.begin(server);
        home = Rig.player.position();
        Config.use(Config.Values.DEFAULTS);
        Tune.reset();
        try {
            timeline();
            standCells();
            sameResult();
            landing();
            ownDrops();
            unsaved();
            toolSwap();
            animationOff();
            blob();
            claims();
            flush();
            tune();
        } finally {
            // Chains are flushed before config and tune are reset, so no scene's chain keeps
            // ticking under restored settings or into a later run.
            Chain.flushAll();
            Tune.reset();
            Config.use(Config.Values.DEFAULTS);
            Rig.clear();
            // home was captured before any scene moved the player, so every scene's teleports are
            // undone here.
            Rig.player.teleportTo(home.x, home.y, home.z);
        }
    }

    /** Starts a chain that the real server ticks drive and returns at once; {@link #realCheck} verifies it once {@link #realDone} reports it finished. */
    static void realStart(MinecraftServer server) {
        Rig.begin(server);
        home = Rig.player.position();
        Config.use(Config.Values.DEFAULTS);
        arena();
        Rig.hold(Rig.pick(1, 0));
        // A 4x4x4 cube of 64 blocks spanning x 3..6, y 1..4, z 2..5. The struck block (4,2,5) lies
        // on the z face nearest the player.
        realCells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.check("real: chain started", Chain.count() == 1, "chains " + Chain.count());
        // This is set only after the strike. Before that, Chain.count() is 0, and realDone would
        // otherwise report a chain that never started as finished. It is volatile so a poll from
        // another thread sees the write.
        realStarted = true;
    }

    /** @return whether the real-tick chain has started and finished. */
    static boolean realDone() {
        // Both parts are needed: the count alone is also 0 before the chain exists.
        return realStarted && Chain.count() == 0;
    }

    /** Checks the finished real-tick chain: every block air, only the ore items, no displays left. */
    static void realCheck(MinecraftServer server) {
        Rig.eq("real ticks: all 64 broke", 64L, Rig.air(realCells));
        Rig.Loot loot = Rig.grab();
        Rig.eq("real ticks: 64 coal_ore items", 64L, loot.count(Items.COAL_ORE));
        Rig.eq("real ticks: no other items", 0L, loot.total() - loot.count(Items.COAL_ORE));
        Rig.eq("real ticks: no displays left in the world", 0L,
            Rig.level.getEntitiesOfClass(Display.class, Rig.box()).size());
        Rig.eq("real ticks: no tracked fx", 0L, Fx.liveCount());
        Rig.player.teleportTo(home.x, home.y, home.z);
        Rig.clear();
    }

    /** Clears the area, lays a stone floor, places the player on it and resets config and tune. */
    private static void arena() {
        Rig.clear();
        Rig.cube(0, 0, 0, 12, 1, 12, Blocks.STONE);
        // The player stands on top of the one-block floor at z 9.5, south (+z) of every vein,
        // which is why the chain's face is "zp".
        Rig.player.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);
        Config.use(Config.Values.DEFAULTS);
        Tune.reset();
    }

    /** The only running chain, checking exactly one runs; null if none. */
    private static Chain only(String what) {
        // If more than one chain runs, the check fails but the first is still returned so the
        // scene can go on.
        List<Chain> all = Chain.active();
        Rig.eq(what + ": one chain running", 1L, all.size());
        return all.isEmpty() ? null : all.get(0);
    }

    /** Entities of the given type in the test box. */
    private static int count(Class<? extends Entity> type) {
        return Rig.level.getEntitiesOfClass(type, Rig.box()).size();
    }

    /** After completion: no chain, no tracked display, none in the world, no leftover entity but items and orbs. */
    private static void noLeak(String name) {
        Rig.eq(name + ": no chains left", 0L, Chain.count());
        Rig.eq(name + ": no tracked displays", 0L, Fx.liveCount());
        Rig.eq(name + ": no displays in the world", 0L, count(Display.class));
        int other = 0;
        for (Entity e : Rig.level.getEntitiesOfClass(Entity.class, Rig.box())) {
            // The player and loot (items and orbs) are expected; any other entity in the box
            // counts as a leak.
            if (!(e instanceof ItemEntity) && !(e instanceof ExperienceOrb) && e != Rig.player) other++;
        }
        Rig.eq(name + ": no other entities", 0L, other);
    }

    // ---- 1. the 64-block timeline ----

    /** A 64-block ore cube struck once: each block breaks exactly at its planned delay, stand-ins show before each turn, the chain ends on time and cleans up. */
    private static void timeline() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        BlockPos origin = Rig.at(4, 2, 5);
        Rig.strike(origin, true); // the struck block breaks at once; the other 63 are queued

        // Empties the box before stepping, so the final grab sees only what the chain landed.
        Rig.grab();
        Chain c = only("timeline 64");
        if (c == null) return;
        List<Chain.Node> nodes = c.nodes();
        Rig.eq("timeline 64: 63 blocks queued", 63L, nodes.size());

        // Each queued block must carry the delay the planner gives for its distance from the struck block.
        double[] dist = new double[nodes.size()];
        for (int i = 0; i < dist.length; i++) {
            // Euclidean distance. For example, a block two cells along x and one along y is
            // sqrt(5), about 2.24.
            dist[i] = Math.sqrt(nodes.get(i).pos.distSqr(origin));
        }
        // Factor 1.0 matches the delay_k knob after Tune.reset, which arena() applies.
        Delays.Plan expect = Delays.plan(dist, 1.0);
        boolean same = true;
        // This is exact integer equality per node. The non-short-circuit &= still visits every
        // node.
        for (int i = 0; i < dist.length; i++) same &= nodes.get(i).delay == expect.delays()[i];
        Rig.check("timeline 64: delays equal the table", same, "tier " + c.plan().tier()
            + " max " + c.plan().maxDelay());
        // The cube must span several rings without an overly long plan.
        Rig.check("timeline 64: a real vein spans several rings",
            c.plan().rings() >= 4 && c.plan().maxDelay() <= Delays.MAX, "rings " + c.plan().rings()
            + " max " + c.plan().maxDelay());
        // Only the struck block is air yet, since it broke at once.
        Rig.check("timeline 64: blocks are all still ore before tick 1", Rig.air(cells) == 1,
            "air " + Rig.air(cells));

        int[] airAt = new int[nodes.size()];
        Arrays.fill(airAt, -1);
        int early = 0, noStand = 0, late = 0, ended = -1;
        // Step the chain tick by tick until it ends, allowing two ticks past its planned end.
        for (int t = 1; t <= c.plan().end() + 2 && Chain.count() > 0; t++) {
            for (Chain.Node n : nodes) {
                // A block due this tick must still be ore and have its stand-in.
                if (n.delay == t && (n.stand() == null || Rig.level.getBlockState(n.pos).isAir())) noStand++;
            }
            Chain.tickAll();
            for (int i = 0; i < airAt.length; i++) {
                boolean air = Rig.level.getBlockState(nodes.get(i).pos).isAir();
                if (air && airAt[i] < 0) airAt[i] = t;
                // This counts once per tick, so a block left standing for several ticks past its
                // delay adds more than one.
                if (!air && nodes.get(i).delay <= t) late++;
                if (air && nodes.get(i).delay > t) early++;
            }
            if (Chain.count() == 0) ended = t;
        }
        // Every block must turn air exactly at its delay.
        int wrong = 0;
        for (int i = 0; i < airAt.length; i++) {
            if (airAt[i] != nodes.get(i).delay) wrong++;
        }
        Rig.eq("timeline 64: blocks that broke at a tick other than their delay", 0L, wrong);
        Rig.eq("timeline 64: blocks broken early", 0L, early);
        Rig.eq("timeline 64: blocks still ore after their turn", 0L, late);
        Rig.eq("timeline 64: stand-in missing a tick before the turn", 0L, noStand);
        Rig.eq("timeline 64: all 64 air", 64L, Rig.air(cells));
        // ended stays -1 if the chain outlives the loop bound, so the check fails rather than
        // passing by accident.
        Rig.eq("timeline 64: chain ends at last turn + 26", c.plan().maxDelay() + Delays.TAIL, ended);
        Rig.eq("timeline 64: blocks mined", 63L, c.mined());
        // Exactly 12 across the whole chain, even though 63 blocks are queued.
        Rig.eq("timeline 64: visible ghosts capped at 12", Arc.MAX_VISIBLE_PER_CHAIN, c.shown());
        Rig.check("timeline 64: at most 3 visible ghosts per turn tick",
            c.maxVisiblePerTurn() <= Arc.MAX_VISIBLE_PER_TURN && c.maxVisiblePerTurn() >= 1, "max " + c.maxVisiblePerTurn());
        Rig.eq("timeline 64: loot is 64 coal_ore (the struck block's included)", 64L,
            Rig.grab().count(Items.COAL_ORE));
        noLeak("timeline 64");
    }

    // ---- 2. stand cells ----

    /** A three-block vein with one neighbour blocked on the miner's side: stand-ins sit toward the miner when that cell is hollow, else in the first hollow cell in the pack's order. */
    private static void standCells() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        // A three-block vein: the struck block at (4,1,5) and two neighbours a and b.
        Rig.set(Rig.at(4, 1, 5), Blocks.COAL_ORE.defaultBlockState());
        BlockPos a = Rig.at(5, 1, 4);
        BlockPos b = Rig.at(3, 1, 4);
        // a is (5,1,4), so its +z neighbour toward the miner is (5,1,5). b's +z neighbour (3,1,5)
        // is left air.
        BlockPos blocker = Rig.at(5, 1, 5); // fills a's cell toward the miner
        Rig.set(a, Blocks.COAL_ORE.defaultBlockState());
        Rig.set(b, Blocks.COAL_ORE.defaultBlockState());
        Rig.set(blocker, Blocks.STONE.defaultBlockState());
        BlockPos origin = Rig.at(4, 1, 5);
        Rig.strike(origin, true);
        Rig.grab();
        Chain c = only("stand cells");
        if (c == null) return;
        // The face is compared as a string. 0 means the chain chose "zp".
        Rig.eq("stand cells: the miner is south of the vein", 0L, "zp".equals(c.face()) ? 0L : 1L);
        Chain.Node na = null, nb = null;
        for (Chain.Node n : c.nodes()) {
            if (n.pos.equals(a)) na = n;
            if (n.pos.equals(b)) nb = n;
        }
        Rig.check("stand cells: both neighbours queued", na != null && nb != null, "nodes " + c.nodes().size());
        if (na != null && nb != null) {
            // Step to just before the later turn, while both stand-ins are out.
            for (int t = 1; t < Math.max(na.delay, nb.delay); t++) Chain.tickAll();
            Rig.check("stand cells: toward the miner when hollow",
                Arrays.equals(nb.standOffset(), StandKeys.offset("zp")) && nb.stand() != null,
                Arrays.toString(nb.standOffset()));
            // With the side toward the miner filled, the next hollow side in the pack's order is used.
            Rig.check("stand cells: first hollow in the pack's order when blocked (up)",
                Arrays.equals(na.standOffset(), StandKeys.offset("yp")) && na.stand() != null,
                Arrays.toString(na.standOffset()));
            Vec3 pa = na.stand().position();
            Rig.check("stand cells: the display stands in that cell",
                pa.equals(new Vec3(a.getX(), a.getY() + 1, a.getZ())), pa.toString());
        }
        Rig.settle();
        Rig.grab();
        noLeak("stand cells");
    }

    // ---- 3. same result as Vein.run ----

    /** Chain vs plain mining of 8 coal ore: all 8 broke, items + tool wear equal exactly, xp within 10%, over 60 seeds. */
    private static void sameResult() {
        long chainItems = 0, plainItems = 0, chainXp = 0, plainXp = 0, chainWear = 0, plainWear = 0,
            chainAir = 0, plainAir = 0;
        int veins = 60;
        for (int i = 0; i < veins; i++) {
            // Each vein gets its own seed, and both runs of a vein share it.
            long seed = 104729L * (i + 1);
            // Each seed is mined once with the chain and once without.
            for (boolean chain : new boolean[]{true, false}) {
                arena();
                // PLAIN is the config used in animationOff, where the whole vein breaks in the
                // strike tick.
                Config.use(chain ? Config.Values.DEFAULTS : Rig.PLAIN);
                // A fresh stack per run, so its damage value is that run's wear alone.
                ItemStack pick = Rig.pick(0, 3);
                Rig.hold(pick);
                List<BlockPos> cells = Rig.cube(1, 1, 1, 2, 2, 2, Blocks.COAL_ORE);
                // Both runs use the same seed for the loot sequence and the level random.
                Rig.server.getRandomSequences().reset(COAL_SEQUENCE, seed);
                Rig.level.getRandom().setSeed(seed);
                Rig.strike(Rig.at(1, 1, 1), true);
                if (chain) Rig.settle(); // the animation path mines on delays
                Rig.Loot loot = Rig.grab();
                if (chain) {
                    chainItems += loot.count(Items.COAL);
                    chainXp += loot.xp();
                    chainWear += pick.getDamageValue();
                    chainAir += Rig.air(cells);
                } else {
                    plainItems += loot.count(Items.COAL);
                    plainXp += loot.xp();
                    plainWear += pick.getDamageValue();
                    plainAir += Rig.air(cells);
                }
            }
        }
        Rig.eq("same result: every chain vein broke all 8", 8L * veins, chainAir);
        Rig.eq("same result: items equal Vein.run", plainItems, chainItems);
        Rig.eq("same result: tool wear equals Vein.run", plainWear, chainWear);
        // One point of wear per block: 8 blocks, 60 veins, 480 in total.
        Rig.eq("same result: wear is 8 per vein", 8L * veins, chainWear);
        // Guards the division. The check below also fails outright when plain mining gave no xp.
        double ratio = plainXp == 0 ? 0 : (double) chainXp / plainXp;
        Rig.check("same result: xp within 10% of Vein.run",
            plainXp > 0 && Math.abs(ratio - 1.0) <= 0.10, "chain " + chainXp + " plain " + plainXp);
        Config.use(Config.Values.DEFAULTS);
    }

    // ---- 4. the loot lands at one spot ----

    /** The struck block's drop and orb join the chain; all loot lands 1.3 blocks from the struck block toward the eyes, with a pickup delay, and the xp comes as a few orbs. */
    private static void landing() {
        arena();
        Rig.hold(Rig.pick(0, 3));
        BlockPos origin = Rig.at(4, 2, 5);
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(origin, true);

        Chain c = only("landing");
        if (c == null) return;
        // The landing spot lies 1.3 blocks from the struck block's centre toward the eyes, on the floor.
        Vec3 center = Vec3.atCenterOf(origin);
        // Worked example relative to base: the centre is (4.5, 2.5, 5.5). Standing eyes near (4.5,
        // 2.62, 9.5) give the direction (0, 0.12, 4.0). Scaled to 1.3, that lands near (4.5, 2.54,
        // 6.80). Only x and z are compared below; y must be the floor top.
        Vec3 p = center.add(Rig.player.getEyePosition().subtract(center).normalize().scale(Arc.LAND_DISTANCE));
        Vec3 spot = c.landing();
        Rig.check("landing: 1.3 blocks from the struck block toward the eyes, on the floor",
            Math.abs(spot.x - p.x) < 1e-6 && Math.abs(spot.z - p.z) < 1e-6
                && Math.abs(spot.y - (Rig.base.getY() + 1)) < 1e-6, spot + " vs " + p);

        // The struck block's own drop and orb were taken into the chain: nothing is waiting where it stood.
        Rig.Loot struck = Rig.grab();
        Rig.eq("landing: the struck block's own drop and orb joined the chain (nothing left in its hole)",
            0L, struck.total() + struck.xp());

        Rig.settle();
        Rig.eq("landing: all 64 broke", 64L, Rig.air(cells));
        int items = 0, far = 0, undelayed = 0, orbs = 0, xp = 0, orbsFar = 0;
        for (ItemEntity e : Rig.level.getEntitiesOfClass(ItemEntity.class, Rig.box())) {
            items += e.getItem().getCount();
            // Items must lie near the spot and still have a pickup delay.
            if (Math.hypot(e.getX() - spot.x, e.getZ() - spot.z) > 1.1
                || Math.abs(e.getY() - spot.y) > 0.3) far++;
            // undelayed counts items that lack a pickup delay.
            if (!e.hasPickUpDelay()) undelayed++;
        }
        for (ExperienceOrb o : Rig.level.getEntitiesOfClass(ExperienceOrb.class, Rig.box())) {
            xp += o.getValue();
            orbs++;
            if (Math.hypot(o.getX() - spot.x, o.getZ() - spot.z) > 1.1) orbsFar++;
        }
        // At least one item per block. More is allowed, only fewer fails.
        Rig.check("landing: loot of all 64 blocks came out as real items", items >= 64, "items " + items);
        Rig.eq("landing: items away from the landing spot", 0L, far);
        Rig.eq("landing: items without a pickup delay", 0L, undelayed);
        Rig.check("landing: xp orbs at the landing spot", orbs > 0 && xp > 0 && orbsFar == 0,
            "orbs " + orbs + " xp " + xp + " far " + orbsFar);
        // Per-block orbs would give up to 64. More than 6 fails.
        Rig.check("landing: the chain's xp is a few orbs, not one per block", orbs <= 6,
            "orbs " + orbs + " xp " + xp);
        Rig.grab();
        noLeak("landing");
    }

    // ---- 5. drops at the miner's feet ----

    /** With drops mode 1, all 64 items appear at the miner's feet without a pickup delay. */
    private static void ownDrops() {
        arena();
        Config.use(Config.Values.DEFAULTS.drops(1));
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);

        Rig.grab();
        Rig.settle();
        Rig.eq("drops 1: all 64 broke", 64L, Rig.air(cells));
        int items = 0, far = 0, delayed = 0;
        Vec3 feet = Rig.player.position();
        for (ItemEntity e : Rig.level.getEntitiesOfClass(ItemEntity.class, Rig.box())) {
            items += e.getItem().getCount();
            // Items must lie within half a block of the miner's feet.
            if (e.position().distanceTo(feet) > 0.5) far++;
            if (e.hasPickUpDelay()) delayed++;
        }
        Rig.eq("drops 1: 64 items", 64L, items);
        Rig.eq("drops 1: items away from the miner's feet", 0L, far);
        Rig.eq("drops 1: items with a pickup delay", 0L, delayed);
        Rig.grab();
        Config.use(Config.Values.DEFAULTS);
        noLeak("drops 1");
    }

    // ---- 6. ghosts and stand-ins never get saved ----

    /** Mid-chain, stand-ins and ghosts are in the world, none would be saved, and every one is tracked. */
    private static void unsaved() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        if (only("unsaved") == null) return;
        for (int t = 0; t < 14; t++) Chain.tickAll(); // stand-ins and ghosts are out mid-break
        int blocks = 0, ghosts = 0, saved = 0;
        for (Display d : Rig.level.getEntitiesOfClass(Display.class, Rig.box())) {
            // The ghost tag is tested first, so a display carrying both tags counts only as a
            // ghost.
            if (d.entityTags().contains("veinminer.ghost")) ghosts++;
            else if (d.entityTags().contains("veinminer.fx")) blocks++;
            if (d.shouldBeSaved()) saved++;
        }
        Rig.check("unsaved: stand-ins and ghosts are in the world", blocks > 0 && ghosts > 0,
            "block displays " + blocks + " item displays " + ghosts);
        Rig.eq("unsaved: displays that would be saved", 0L, saved);
        // Every tagged display in the world is tracked.
        Rig.eq("unsaved: tracked displays equal the ones in the world", blocks + ghosts, Fx.liveCount());
        Rig.settle();
        Rig.grab();
        noLeak("unsaved");
    }

    // ---- 7. tool swap stops the chain ----

    /** Tool swapped mid-chain: no block turns on the swap tick, chain stops there, no block turns after, the rest stays ore, turned loot lands, all claims released. */
    private static void toolSwap() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        Chain c = only("tool swap");
        if (c == null) return;

        for (int t = 0; t < 6; t++) Chain.tickAll(); // partway into the chain
        int before = Rig.air(cells);
        Rig.check("tool swap: some blocks already turned", before > 1 && before < 64, "air " + before);

        // Hold a new pick: the chain must stop on the next tick.
        Rig.hold(Rig.pick(1, 0));
        Chain.tickAll();
        Rig.check("tool swap: the chain stopped", c.stopped(), "stopped " + c.stopped());
        Rig.eq("tool swap: no block turned on the swap tick", before, Rig.air(cells));

        Rig.settle();
        Rig.eq("tool swap: no block turned after the swap", before, Rig.air(cells));
        Rig.check("tool swap: the rest stays ore", Rig.air(cells) < 64
            && Rig.level.getBlockState(Rig.at(4, 2, 2)).is(Blocks.COAL_ORE), "air " + Rig.air(cells));
        // One coal_ore item per turned block. The count includes the struck block, whose drop
        // joined the chain.
        Rig.eq("tool swap: loot of the turned blocks landed", before, Rig.grab().count(Items.COAL_ORE));
        Rig.check("tool swap: claims released", !Chain.claimed(Rig.level, Rig.at(4, 2, 2)), "claimed");
        noLeak("tool swap");
    }

    // ---- 8. animation off breaks at once ----

    /** With animation off, the whole 64-block vein breaks in the strike tick: no chain, no display. */
    private static void animationOff() {
        arena();
        Config.use(Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        // No settle: the vein must be complete in the break tick itself.
        Rig.eq("animation false: whole vein broke in the strike tick", 64L, Rig.air(cells));
        Rig.eq("animation false: no chain", 0L, Chain.count());
        Rig.eq("animation false: no displays", 0L, Fx.liveCount() + count(Display.class));
        Rig.eq("animation false: 64 items", 64L, Rig.grab().count(Items.COAL_ORE));
        Config.use(Config.Values.DEFAULTS);
    }

    // ---- 9. chain timing holds over a blob ----

    /** An 80-block ore blob: the chain mines 64, the rest stays ore, and it ends at the planned end. */
    private static void blob() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(2, 1, 2, 5, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);

        Chain c = only("blob 80");
        Rig.grab();
        int ticks = Rig.settle();
        // The default limit caps the chain at 64 of the 80 blocks.
        Rig.eq("blob 80: 64 mined, the rest stays ore", 64L, Rig.air(cells));
        // settle returns the ticks it ran, and this must equal the planned end exactly.
        Rig.check("blob 80: ends within the tail", c != null && ticks == c.plan().end(),
            "ticks " + ticks);
        Rig.eq("blob 80: 64 chain items", 64L, Rig.grab().count(Items.COAL_ORE));
        noLeak("blob 80");
    }

    // ---- 10. claims never double a block; foreign breaks don't join ----

    /** An 8-block row with maxBlocks 4: the chain claims 3 blocks, a scan skips them, and breaking a claimed block by hand starts no chain. */
    private static void claims() {
        arena();
        // With a limit of 4, the struck block plus 3 queued neighbours make up the chain.
        Config.use(Config.Values.DEFAULTS.maxBlocks(4));
        Rig.hold(Rig.pick(1, 0));
        // One row of 8 ore.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 8, 1, 1, Blocks.COAL_ORE);
        Rig.strike(Rig.at(1, 1, 1), true);

        Rig.grab();
        Chain c = only("claims");
        if (c == null) return;
        Rig.eq("claims: the chain owns 3 blocks", 3L, c.nodes().size());
        Rig.check("claims: owned blocks are claimed, the others are not",
            Chain.claimed(Rig.level, Rig.at(3, 1, 1)) && !Chain.claimed(Rig.level, Rig.at(5, 1, 1)),
            "claimed");

        // A scan from further along must skip the claimed blocks but find the ones past them.
        List<BlockPos> scan = Vein.scan(Rig.level, Rig.player.position(),
            Rig.at(6, 1, 1), "coal", 10, 4096, true);
        boolean joined = scan.contains(Rig.at(2, 1, 1)) || scan.contains(Rig.at(3, 1, 1))
            || scan.contains(Rig.at(4, 1, 1));
        Rig.check("claims: a scan does not join the chain's blocks", !joined
            && scan.contains(Rig.at(5, 1, 1)), scan.toString());

        // Breaking a claimed block by hand starts no second chain.
        Rig.strike(Rig.at(3, 1, 1), true);
        Rig.eq("claims: breaking a claimed block by hand starts no chain", 1L, Chain.count());
        Rig.grab();
        Rig.settle();
        // The struck block, the hand-broken one and the chain's others are air; the far four stay ore.
        Rig.eq("claims: the hand-broken block stays air, the chain's others broke", 4L, Rig.air(cells));
        Rig.eq("claims: the far blocks stay ore", 4L, 8 - Rig.air(cells));
        Rig.grab();
        Config.use(Config.Values.DEFAULTS);
        noLeak("claims");
    }

    // ---- 11. flush stops the chain ----

    /** Mid-chain Chain.flushFor: chain gone, no block turned by it, every turned block's loot lands; blocks not yet turned stay ore. */
    private static void flush() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        if (only("flush") == null) return;

        // 8 ticks, so some blocks have turned and others are still pending.
        for (int t = 0; t < 8; t++) Chain.tickAll(); // partway around
        int air = Rig.air(cells);
        Chain.flushFor(Rig.player);

        Rig.eq("flush: no chain left", 0L, Chain.count());
        Rig.eq("flush: no block turned by the flush", air, Rig.air(cells));
        Rig.check("flush: part of the vein stays ore", air < 64, "air " + air);
        // One coal_ore item per air block, the struck one included.
        Rig.eq("flush: every turned block's loot landed", air, Rig.grab().count(Items.COAL_ORE));
        noLeak("flush");
    }

    // ---- 12. delay_k tunes the whole curve ----

    /** delay_k 0.5 gives a shorter plan; reset restores the knob to 1. */
    private static void tune() {
        arena();
        Rig.hold(Rig.pick(1, 0));
        Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        Chain base = only("tune");
        // If no chain started, baseMax is 0, so the shorter-chain check below cannot pass.
        int baseMax = base == null ? 0 : base.plan().maxDelay();
        // Flushed before the second strike so only() sees just the fast chain.
        Chain.flushAll();

        arena();
        Tune.set("delay_k", 0.5);
        Rig.hold(Rig.pick(1, 0));
        Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        Chain fast = only("tune fast");
        Rig.check("tune: delay_k 0.5 makes a shorter chain", fast != null
            && fast.plan().maxDelay() < baseMax,
            baseMax + " -> " + (fast == null ? -1 : fast.plan().maxDelay()));
        Chain.flushAll();
        Tune.reset();
        Rig.grab();
        // Exact double comparison: reset must restore the knob to exactly 1.0.
        Rig.eq("tune: the knob reset", 1L, Tune.delayK() == 1.0 ? 1L : 0L);
    }

}
