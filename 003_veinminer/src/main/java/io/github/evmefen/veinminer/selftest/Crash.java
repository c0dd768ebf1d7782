package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.platform.Platform;
import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Vein;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Exposure: unloaded chunks, player death, logout, dimension change, a stopping
 * server and a chunk unloading under a chain.
 */
final class Crash {

    private Crash() {}

    /**
     * Runs every scenario in a fixed order. The outer finally clears the unload hook, ends any
     * chains and restores the config and shift state, even when a scenario throws.
     */
    static void crash(MinecraftServer s) {
        Rig.begin(s);
        try {
            unloadedCells();

            ServerPlayer fake = Platform.get().testFakePlayer(Rig.level);
            if (fake == null) {
                Rig.check("crash: death, logout and dimension change untested: no fake player on this loader", true, "skipped");
            } else {
                try {
                    death(fake);
                    logout(fake);
                    dimension(s, fake);
                } finally {
                    // The fake player is restored here whatever the scenarios did, so later tests
                    // get a living owner in the rig level with an empty hand.
                    fake.setHealth(fake.getMaxHealth());
                    fake.setServerLevel(Rig.level);
                    fake.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                }
            }
            serverStop(s);
        } finally {
            Vein.unloaded = null;
            Chain.flushAll();
            Config.use(Rig.PLAIN);
            Rig.player.setShiftKeyDown(false);
            Rig.clear();
        }
    }

    /** A 64-block coal vein started for the owner, returned for the scenario. */
    private static Chain start(ServerPlayer owner, List<BlockPos>[] cells) {
        SceneHelpers.arena();
        Config.use(Config.Values.DEFAULTS);
        owner.setItemInHand(InteractionHand.MAIN_HAND, Rig.pick(1, 0));
        owner.teleportTo(Rig.level, Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5, java.util.Set.of(), 0, 0, false);
        cells[0] = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        // The origin is cleared by hand rather than mined, so it drops nothing; stops expects air
        // - 1 loot for that reason.
        Rig.set(Rig.at(4, 2, 5), Blocks.AIR.defaultBlockState());

        Chain c = Chain.start(Rig.level, owner, Rig.at(4, 2, 5), "coal", owner.getMainHandItem());
        Rig.check("crash: a chain started for " + owner.getName().getString(), c != null && Chain.count() == 1, "chains " + Chain.count());
        return c;
    }

    /** A one-slot holder that start fills with the vein's cells. */
    @SuppressWarnings("unchecked")
    private static List<BlockPos>[] box() {
        // Java cannot create a generic array, so a raw one is cast, hence the unchecked warning.
        return (List<BlockPos>[]) new List[1];
    }

    /**
     * After a chain ends early nothing it owned may land later: no further block
     * turns, the rest stays ore, only the loot of the turned blocks arrives.
     */
    private static void stops(String name, List<BlockPos> cells, int airBefore) {
        Rig.eq(name + ": no chain left", 0, Chain.count());
        Rig.eq(name + ": no block turned after it ended", airBefore, Rig.air(cells));
        Rig.check(name + ": the rest of the vein is still ore",
                Rig.air(cells) < cells.size() && Rig.level.getBlockState(Rig.at(4, 2, 2)).is(Blocks.COAL_ORE), "air " + Rig.air(cells));
        // The origin was cleared by hand and dropped nothing.
        Rig.eq(name + ": the loot of the turned blocks landed", Rig.air(cells) - 1, Rig.grab().count(Items.COAL_ORE));
        SceneHelpers.noLeak(name);
    }

    /**
     * A chain over half loaded and half unloaded cells: what is loaded finishes,
     * what is not is skipped, and no chunk is loaded for it.
     */
    private static void unloadedCells() {
        SceneHelpers.arena();
        Config.use(Config.Values.DEFAULTS);
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        Rig.eq("crash: unload: a chain started", 1, Chain.count());
        // Six ticks leave the chain part way through; the check below fails if either half has
        // already been fully turned.
        for (int t = 0; t < 6; t++) {
            Chain.tickAll();
        }
        // Which cells are still ore the moment the "far" half is dropped.
        List<BlockPos> oreHigh = new ArrayList<>();
        List<BlockPos> oreLow = new ArrayList<>();
        // Taken before the hook is set so the last check can show the chain loaded no chunk.
        int loadedBefore = Rig.level.getChunkSource().getLoadedChunksCount();
        for (BlockPos c : cells) {
            if (!Rig.level.getBlockState(c).is(Blocks.COAL_ORE)) {
                continue;
            }
            (c.getY() >= Rig.base.getY() + 3 ? oreHigh : oreLow).add(c);
        }
        Rig.check("crash: unload: both halves still have ore at tick 6", !oreHigh.isEmpty() && !oreLow.isEmpty(), oreHigh.size() + " high, " + oreLow.size() + " low");

        // This pretends everything from base y + 3 up is unloaded. It must go back to null at
        // once, or later scenarios would see the fake unload too.
        Vein.unloaded = (level, pos) -> pos.getY() >= Rig.base.getY() + 3;
        Rig.settle();
        Vein.unloaded = null;

        boolean highOre = true;
        boolean lowAir = true;
        for (BlockPos c : oreHigh) {
            highOre &= Rig.level.getBlockState(c).is(Blocks.COAL_ORE);
        }
        for (BlockPos c : oreLow) {
            lowAir &= Rig.level.getBlockState(c).isAir();
        }
        Rig.check("crash: unload: blocks in the unloaded part were skipped, not broken", highOre, oreHigh.size() + " cells");
        Rig.check("crash: unload: the loaded part finished", lowAir, oreLow.size() + " cells");
        Rig.eq("crash: unload: no chunk was loaded for the chain", loadedBefore, Rig.level.getChunkSource().getLoadedChunksCount());
        Rig.grab();
        SceneHelpers.noLeak("crash: unload");
    }

    private static void death(ServerPlayer fake) {
        List<BlockPos>[] box = box();
        Chain c = start(fake, box);
        if (c == null) {
            return;
        }
        for (int t = 0; t < 5; t++) {
            Chain.tickAll();
        }
        // The air count before the event is the baseline stops compares against.
        int air = Rig.air(box[0]);
        fake.setHealth(0);
        Chain.tickAll();
        Rig.check("crash: death: the chain ended on the next tick", Chain.count() == 0 && c.finished(), "chains " + Chain.count());
        // Health is restored at once so the logout and dimension scenarios start with a living
        // owner.
        fake.setHealth(fake.getMaxHealth());
        stops("crash: death", box[0], air);
    }

    private static void logout(ServerPlayer fake) {
        List<BlockPos>[] box = box();
        Chain c = start(fake, box);
        if (c == null) {
            return;
        }
        for (int t = 0; t < 5; t++) {
            Chain.tickAll();
        }
        int air = Rig.air(box[0]);
        // Leaving ends the chain directly, with no tick in between.
        Hooks.leave(fake);
        Rig.check("crash: logout: the chain ended at once", Chain.count() == 0 && c.finished(), "chains " + Chain.count());
        stops("crash: logout", box[0], air);
    }

    private static void dimension(MinecraftServer s, ServerPlayer fake) {
        ServerLevel nether = s.getLevel(Level.NETHER);
        if (nether == null) {
            Rig.check("crash: dimension change (untested: no nether level here)", true, "skipped");
            return;
        }
        List<BlockPos>[] box = box();
        Chain c = start(fake, box);
        if (c == null) {
            return;
        }
        for (int t = 0; t < 5; t++) {
            Chain.tickAll();
        }
        int air = Rig.air(box[0]);
        fake.setServerLevel(nether);
        Chain.tickAll();
        Rig.check("crash: dimension change: the chain ended on the next tick", Chain.count() == 0 && c.finished(), "chains " + Chain.count());
        // Brought back before stops and before the next scenario starts its chain in the rig
        // level.
        fake.setServerLevel(Rig.level);
        stops("crash: dimension", box[0], air);
    }

    /**
     * Server stopping mid-chain: leftover displays stay in the world and are not
     * worth saving, and no block is turned during the shutdown.
     */
    private static void serverStop(MinecraftServer s) {
        SceneHelpers.arena();
        Config.use(Config.Values.DEFAULTS);
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(3, 1, 2, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(4, 2, 5), true);
        Rig.grab();
        // Nine ticks, so displays are live mid-chain when the stop happens.
        for (int t = 0; t < 9; t++) {
            Chain.tickAll();
        }
        int shown = io.github.evmefen.veinminer.server.Fx.liveCount();
        boolean unsaved = true;
        for (Display d : io.github.evmefen.veinminer.server.Fx.live()) {
            unsaved &= !d.shouldBeSaved();
        }
        Rig.check("crash: stop: displays are in the world and none would be saved", shown > 0 && unsaved, shown + " displays, unsaved " + unsaved);

        int air = Rig.air(cells);
        Hooks.serverStopping(s);
        Rig.eq("crash: stop: no turn on the way down", air, Rig.air(cells));
        // Fewer than 64 air cells means the chain had not finished when the server stopped.
        Rig.check("crash: stop: the unturned blocks stay ore", air < 64 && Rig.level.getBlockState(Rig.at(4, 2, 2)).is(Blocks.COAL_ORE), "air " + air);
        // Here the origin was struck, not cleared by hand, so its drop counts and loot equals air.
        Rig.eq("crash: stop: loot landed", air, Rig.grab().count(Items.COAL_ORE));
        SceneHelpers.noLeak("crash: stop");
    }

    // A chunk really unloading while a chain runs: unloadStart builds a vein 24
    // chunks out, in a chunk forced only while it is built, starts a chain there
    // and lets the chunk go; unloadCheck then reloads the chunk and checks that no
    // display came back and every cell is ore or air.

    private static BlockPos farOrigin;
    private static List<BlockPos> farCells;
    private static int farChunkX;
    private static int farChunkZ;

    /** Builds a 64-block vein in a far chunk, starts a chain on it and releases the chunk. */
    static void unloadStart(MinecraftServer s) {
        Rig.begin(s);
        SceneHelpers.park();
        Config.use(Config.Values.DEFAULTS);
        ServerLevel level = Rig.level;
        // 24 chunks along x from the base, on the same chunk row.
        farChunkX = (Rig.base.getX() >> 4) + 24;
        farChunkZ = Rig.base.getZ() >> 4;
        level.getChunk(farChunkX, farChunkZ);
        // The chunk is forced only while the vein is built and the chain started; it is released
        // at the end.
        level.setChunkForced(farChunkX, farChunkZ, true);
        // Offsets 2 to 5 keep the 4x4x4 cube inside one 16-block chunk. For example, chunk 30
        // gives x 482 to 485.
        int x = farChunkX * 16 + 2;
        int y = Rig.base.getY();
        int z = farChunkZ * 16 + 2;
        farCells = new ArrayList<>();
        for (int dx = 0; dx < 4; dx++) {
            for (int dy = 0; dy < 4; dy++) {
                for (int dz = 0; dz < 4; dz++) {
                    BlockPos p = new BlockPos(x + dx, y + dy, z + dz);
                    level.setBlock(p, Blocks.COAL_ORE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    farCells.add(p);
                }
            }
        }
        // One cell in from the corner, so the origin lies inside the cube.
        farOrigin = new BlockPos(x + 1, y + 1, z + 1);

        Rig.hold(Rig.pick(1, 0));
        // The break is made with shift held, and shift is released right after so later tests do
        // not inherit it.
        Rig.player.setShiftKeyDown(true);
        Rig.player.gameMode.destroyBlock(farOrigin);
        Hooks.drain();
        Rig.player.setShiftKeyDown(false);
        Rig.check("crash: real unload: the chain started", Chain.count() == 1, "chains " + Chain.count());
        // Unforced so the server can unload the chunk while the chain still runs.
        level.setChunkForced(farChunkX, farChunkZ, false);
    }

    /** True once no chain is left. */
    static boolean unloadDone() {
        return Chain.count() == 0;
    }

    /**
     * The chunk is gone and nothing loaded it back. A reloaded chunk shows every
     * cell as ore or air, with at least one cell broken.
     */
    static void unloadCheck(MinecraftServer s) {
        ServerLevel level = Rig.level;
        // Read before anything below reloads the chunk.
        boolean gone = !level.hasChunkAt(farOrigin);
        Rig.check("crash: real unload: the chunk was unloaded and the chain never loaded it back", gone, "chunk loaded");
        Rig.eq("crash: real unload: no chain left", 0, Chain.count());
        Rig.eq("crash: real unload: no tracked displays", 0, io.github.evmefen.veinminer.server.Fx.liveCount());

        // Reload the chunk to read its cells.
        level.setChunkForced(farChunkX, farChunkZ, true);
        level.getChunk(farChunkX, farChunkZ);
        int ore = 0;
        int air = 0;
        int other = 0;
        for (BlockPos p : farCells) {
            var st = level.getBlockState(p);
            if (st.is(Blocks.COAL_ORE)) {
                ore++;
            } else if (st.isAir()) {
                air++;
            } else {
                other++;
            }
        }
        Rig.check("crash: real unload: every cell is ore or air, the unbroken ones stayed ore", other == 0 && ore + air == 64 && air >= 1,
                ore + " ore, " + air + " air, " + other + " other");

        // A box reaching 24 blocks around the origin covers the whole cube and its surroundings.
        int displays = level.getEntitiesOfClass(Display.class, new net.minecraft.world.phys.AABB(farOrigin).inflate(24)).size();
        Rig.eq("crash: real unload: no display came back with the chunk", 0, displays);

        // The far cells are cleared so the chunk leaves no ore behind for later runs.
        for (BlockPos p : farCells) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        level.setChunkForced(farChunkX, farChunkZ, false);
        Rig.grab();
        Config.use(Rig.PLAIN);
    }
}
