/*
 * Runs in-game self-test scenes for vein mining on a live server. Each entry point resets shared
 * test state with Rig.begin and Config.use, builds coal ore cubes relative to Rig.base, strikes
 * them as the test player, and records results through Rig.check and Rig.eq. The hook scenes form
 * three steps around a datapack reload: hooksInstall copies the pack and reloads, hooksLoaded
 * reports whether the loaded tag has run since then, hooksCheck tests cancel tags and Java
 * listeners, and hooksGone checks the cleanup and deletes the pack. Other scenes cover fake
 * players, claims that refuse breaks, the world border, conflict detection, the lag guard, the
 * per-player chain cap and scan reach. Global settings such as BreakGuard.allow, the lag guard,
 * the config and the world border are put back in finally blocks or at the end of each scene.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.api.VeinminerEvents;
import io.github.evmefen.veinminer.platform.Platform;
import io.github.evmefen.veinminer.server.Api;
import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Conflicts;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Lag;
import io.github.evmefen.veinminer.server.Vein;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;

// Self-test gates. Shared arena setup lives in Rig/SceneHelpers.
final class Gates {
    private Gates() {}

    /**
     * Snapshot of Api.loadedRuns() taken just before /reload, so hooksLoaded only counts a loaded
     * run that this reload caused.
     */
    private static int loadedBefore;
    /**
     * Folder name of the hook pack in the world's datapack directory; the pack repository lists it
     * as "file/" plus this name, and both the enable check and the disable command build that id.
     */
    private static final String PACK = "hookpack";

    /**
     * The same path is the copy target in hooksInstall and the folder deleted in hooksGone.
     */
    private static Path worldPack(MinecraftServer s) {
        return s.getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK);
    }

    // Score of a holder in the vmtest objective, -1 without the objective, 0 without a score.
    private static int score(MinecraftServer s, String holder) {
        Objective o = s.getScoreboard().getObjective("vmtest");
        if (o == null) {
            return -1;
        }
        // Holders such as "#loaded" are plain names with no entity behind them, so the holder is
        // built from the name alone.
        ReadOnlyScoreInfo info = s.getScoreboard().getPlayerScoreInfo(ScoreHolder.forNameOnly(holder), o);
        return info == null ? 0 : info.value();
    }

    // -- API hooks --

    // Step 1: copy the hook pack into the world's datapacks and /reload.
    static void hooksInstall(MinecraftServer s) {
        Rig.begin(s);
        SceneHelpers.park();
        Config.use(Rig.PLAIN);
        // Copies the add-on pack from the workspace into the world; /reload only finds it once it
        // is in place.
        SceneHelpers.copyTree(SceneHelpers.workspace().resolve(
                        "packs/Veinminer/dev/test/hookpack"),
                worldPack(s));
        // The loaded tag must be empty before the reload, so any entries it has afterwards come
        // from the copied pack.
        Rig.check("hooks: no add-on tag entries yet",
                s.getFunctions().getTag(
                        Identifier.fromNamespaceAndPath("veinminer",
                                "api/loaded")).isEmpty(), "tag not empty");
        // Taken before the reload so that the loaded run the reload triggers raises the count
        // above it.
        loadedBefore = Api.loadedRuns();
        SceneHelpers.ran(s, "reload");
        // The selected ids must contain the pack after /reload, showing the reload both discovered
        // and enabled it.
        Rig.check("hooks: /reload found and enabled the add-on pack",
                s.getPackRepository().getSelectedIds().contains("file/" + PACK),
                s.getPackRepository().getSelectedIds().toString());
    }

    /**
     * Stays false until a loaded run has been counted since hooksInstall took its snapshot.
     */
    static boolean hooksLoaded() {
        return Api.loadedRuns() > loadedBefore;
    }

    // Step 2: what the add-on pack made us do.
    static void hooksCheck(MinecraftServer s) {
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        Rig.check("hooks: #veinminer:api/loaded ran after the reload",
                score(s, "#loaded") >= 1,
                "loaded " + score(s, "#loaded"));
        // The pack copies the meta version id into the #version_id score when loaded runs, so an
        // equal score shows the meta was written before the tag ran.
        Rig.eq("hooks: meta version_id 20000 was set before loaded ran",
                Api.VERSION_ID, score(s, "#version_id"));
        // The pattern binds l only when requires is a list tag; a missing or differently typed
        // entry fails the check instead of throwing.
        Rig.check("hooks: loaded appended to meta requires",
                s.getCommandStorage().get(Api.metaId())
                        .get("requires") instanceof ListTag l
                        && l.size() == 1,
                String.valueOf(s.getCommandStorage().get(Api.metaId())));
        Rig.check("hooks: meta version is 2.0.0",
                "2.0.0".equals(TestCompat.stringOr(s.getCommandStorage().get(Api.metaId()),
                        "version", "")),
                String.valueOf(s.getCommandStorage().get(Api.metaId())));

        // Both counters are read before the vein so that each vein can be shown to ask the cancel
        // tag exactly once, not once per block.
        Rig.hold(Rig.pick(1, 0));
        int a = score(s, "#calls_a");
        int cancelRuns = Api.cancelRuns();
        vein("hooks: no veto", 27, 27);
        Rig.check("hooks: the cancel tag ran once for the vein",
                score(s, "#calls_a") == a + 1
                        && Api.cancelRuns() == cancelRuns + 1,
                "calls_a " + score(s, "#calls_a"));

        // A player who is not sneaking mines normally, and the cancel tag is not asked.
        cancelRuns = Api.cancelRuns();
        // vein() always strikes while sneaking, so this case builds its own cube and strikes with
        // sneaking off; only the struck block may turn to air.
        Rig.player.setShiftKeyDown(false);
        SceneHelpers.arena();
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3,
                Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), false);
        Rig.eq("hooks: not sneaking: no vein, cancel tag not asked",
                0, Api.cancelRuns() - cancelRuns);
        Rig.eq("hooks: not sneaking: one block", 1, Rig.air(cells));

        // With this tag on the player the pack's cancel function vetoes the vein, so of the 27
        // cells only the struck block breaks.
        Rig.player.addTag("vmtest.veto_a");
        vein("hooks: veto_a returns 1 (executor is the player)", 27, 1);
        Rig.player.removeTag("vmtest.veto_a");
        Rig.player.addTag("vmtest.veto_b");
        vein("hooks: veto_b returns 1", 27, 1);
        Rig.player.removeTag("vmtest.veto_b");
        vein("hooks: tags off again", 27, 27);

        // Vetoes any vein whose last argument equals "coal", which holds for these coal ore cubes.
        VeinminerEvents.BeforeVein deny = (lv, p, o, st, g) ->
                g.equals("coal");
        VeinminerEvents.BEFORE_VEIN.register(deny);
        try {
            cancelRuns = Api.cancelRuns();
            vein("hooks: BEFORE_VEIN veto", 27, 1);
            // An unchanged cancel count shows the Java veto is decided first and the datapack tag
            // is then skipped.
            Rig.eq("hooks: BEFORE_VEIN runs before the cancel tag,"
                            + " which is then not asked",
                    cancelRuns, Api.cancelRuns());
        } finally {
            // Unregistered in finally so a failed check cannot leave the veto active for later
            // scenes.
            VeinminerEvents.BEFORE_VEIN.unregister(deny);
        }

        // AFTER_VEIN is told once per vein with the number of mined blocks.
        int[] after = {0, 0};
        // after[0] counts calls and after[1] keeps the last count passed in; the check expects 26,
        // one fewer than the 27 blocks that turn to air.
        VeinminerEvents.AfterVein seen = (lv, p, o, g, n) -> {
            after[0]++;
            after[1] = n;
        };
        VeinminerEvents.AFTER_VEIN.register(seen);
        try {
            vein("hooks: AFTER_VEIN run", 27, 27);
            Rig.check("hooks: AFTER_VEIN told once with 26 mined",
                    after[0] == 1 && after[1] == 26,
                    after[0] + " calls, mined " + after[1]);
        } finally {
            VeinminerEvents.AFTER_VEIN.unregister(seen);
        }

        // A BEFORE_VEIN listener that throws costs only the vein.
        VeinminerEvents.BeforeVein thrower = (lv, p, o, st, g) -> {
            throw new IllegalStateException("hostile listener");
        };
        // If the exception escaped strike, the check below would not run; passing means strike
        // still returned and only the struck block broke.
        VeinminerEvents.BEFORE_VEIN.register(thrower);
        try {
            SceneHelpers.arena();
            cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
            Rig.strike(Rig.at(2, 2, 2), true);
            Rig.eq("hooks: a listener that throws costs only the vein",
                    1, Rig.air(cells));
        } finally {
            VeinminerEvents.BEFORE_VEIN.unregister(thrower);
        }

        // Collects the drops, clears the scene and parks the player before the pack is disabled,
        // which hooksGone then expects to have emptied requires.
        Rig.grab();
        Rig.clear();
        SceneHelpers.park();
        // Disable the add-on pack again.
        SceneHelpers.ran(s, "datapack disable \"file/" + PACK + "\"");
    }

    // Step 3: the add-on is gone again.
    static void hooksGone(MinecraftServer s) {
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        // requires must still be a list but now empty, so leaving the add-on removes its entry
        // instead of the whole key.
        Rig.check("hooks: requires cleared again after the add-on left",
                s.getCommandStorage().get(Api.metaId()).get("requires")
                        instanceof ListTag l && l.isEmpty(),
                String.valueOf(s.getCommandStorage().get(Api.metaId())));
        // With the cancel tag empty no function is run.
        int runs = Api.cancelRuns();
        // With the pack disabled the whole 27-block vein breaks, and an unchanged cancelRuns shows
        // the empty tag runs nothing.
        Rig.hold(Rig.pick(1, 0));
        vein("hooks: add-on gone", 27, 27);
        Rig.eq("hooks: no function is run when the cancel tag is empty",
                runs, Api.cancelRuns());

        SceneHelpers.park();
        // Deleting the pack folder lets a later hooksInstall start again with an empty loaded tag.
        SceneHelpers.deleteTree(worldPack(s));
    }

    // Mines a cube of coal ore while sneaking and checks how many blocks turned to air.
    private static void vein(String name, int size, int expectedAir) {
        SceneHelpers.arena();
        Rig.hold(Rig.pick(1, 0));
        // Turns a cell count into a cube side, for example 27 gives cbrt 3.0 and side 3; rounding
        // absorbs a cube root that lands just below a whole number.
        int side = (int) Math.round(Math.cbrt(size));
        List<BlockPos> cells = Rig.cube(1, 1, 1, side, side, side,
                Blocks.COAL_ORE);
        // (2,2,2) is the middle of the 3-wide cube that starts at (1,1,1).
        Rig.strike(Rig.at(2, 2, 2), true);
        Rig.eq(name + ": air", expectedAir, Rig.air(cells));
        // Collects the drops so they do not carry into the next case.
        Rig.grab();
    }

    // -- fake players never vein --

    static void fake(MinecraftServer s) {
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        // May be null on a loader without a test fake player class, in which case the scene passes
        // as skipped.
        ServerPlayer fake = Platform.get().testFakePlayer(Rig.level);
        if (fake == null) {
            Rig.check("fake: untested, this loader has no fake player class here",
                    true, "skipped");
            return;
        }
        // The fake player must both differ from the plain class and be recognised by the platform;
        // otherwise the later checks would not test fake player handling.
        Rig.check("fake: it is no plain ServerPlayer and the loader knows it",
                fake.getClass() != ServerPlayer.class && Platform.get().isFakePlayer(fake),
                fake.getClass().getName());
        // Control check: the test player must count as a real player, or the last vein in this
        // scene would prove nothing.
        Rig.check("fake: the test player is no fake player",
                Rig.player.getClass() == ServerPlayer.class
                        && !Platform.get().isFakePlayer(Rig.player),
                Rig.player.getClass().getName());

        // Runs once with the plain config (instant) and once with the defaults (chain), since the
        // two modes reach the vein logic by different paths.
        for (boolean animation : new boolean[]{false, true}) {
            SceneHelpers.arena();
            Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
            List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
            fake.setItemInHand(InteractionHand.MAIN_HAND, Rig.pick(1, 0));
            fake.setShiftKeyDown(true);
            fake.teleportTo(Rig.base.getX() + 4.5, Rig.base.getY() + 1, Rig.base.getZ() + 9.5);

            // Breaks through the fake player's own game mode instead of Rig.strike; Hooks.drain
            // and Rig.settle then run any queued work, so a started chain would show in the
            // counts.
            boolean broke = fake.gameMode.destroyBlock(Rig.at(2, 2, 2));
            Hooks.drain();
            Rig.settle();
            fake.setShiftKeyDown(false);
            String mode = animation ? "chain" : "instant";
            Rig.check("fake (" + mode + "): the fake player broke its block",
                    broke && Rig.air(cells) == 1,
                    "broke " + broke + ", air " + Rig.air(cells));
            Rig.eq("fake (" + mode + "): no chain started", 0, Chain.count());
            // 27 - air counts the cells still ore: 26 means only the struck block came down.
            Rig.eq("fake (" + mode + "): the vein stayed ore",
                    26, 27 - Rig.air(cells));
            Rig.grab();
        }

        // The real player still finishes its vein.
        SceneHelpers.arena();
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        Rig.eq("fake: control, the real player's vein runs", 27, Rig.air(cells));
        Rig.grab();
        // Takes the pickaxe away so the fake player is left holding nothing.
        fake.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Config.use(Rig.PLAIN);
        Rig.clear();
    }

    // -- claims: refused breaks --

    // BreakGuard.allow decides per block whether a break is allowed.
    static void claims(MinecraftServer s) {
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        // Without the fixture listener BreakGuard.allow would never be asked and every claim check
        // below would be meaningless.
        Rig.check("claims: the fixture break listener is registered",
                BreakGuard.wanted(), "scene not selected");
        try {
            for (boolean animation : new boolean[]{false, true}) {
                String mode = animation ? "chain" : "instant";
                region(mode, animation);
                hole(mode, animation);
                hostile(mode, animation);
                refusedStruck(mode, animation);
            }
            border();
        } finally {
            // Reset in finally so a failing sub-scene cannot leave a refusing guard or a sneaking
            // player behind.
            BreakGuard.allow = null;
            Config.use(Rig.PLAIN);
            Rig.player.setShiftKeyDown(false);
            Rig.clear();
        }
    }

    /**
     * In chain mode the vein spreads over later ticks, so the scene waits with Rig.settle before
     * counting.
     */
    private static void run(boolean animation) {
        if (animation) Rig.settle();
        // Instant mode is already done after the strike.
    }

    /**
     * Cells still standing; for example 24 cells with 12 air gives 12.
     */
    private static int remaining(List<BlockPos> cells) {
        return cells.size() - Rig.air(cells);
    }

    // Only the first three columns may break.
    private static void region(String mode, boolean animation) {
        SceneHelpers.arena();
        Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        // A 6x2x2 cube has 24 cells; the guard allows x below base+4, which is columns 1 to 3, so
        // 3 x 4 = 12 may break.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 6, 2, 2, Blocks.COAL_ORE);
        BreakGuard.allow = (lv, pos) -> pos.getX() < Rig.base.getX() + 4;
        // Struck at the corner (1,1,1), inside the allowed part, so the strike itself is allowed.
        Rig.strike(Rig.at(1, 1, 1), true);
        run(animation);
        Rig.eq("claims (" + mode + ") region: the allowed 3 columns broke",
                12, Rig.air(cells));
        Rig.eq("claims (" + mode + ") region: the refused 3 columns stay ore",
                12, remaining(cells));
        boolean exact = true;
        for (BlockPos p : cells) {
            // Each cell must be air exactly when the guard allows it, not only in total.
            exact &= Rig.level.getBlockState(p).isAir()
                    == (p.getX() < Rig.base.getX() + 4);
        }
        Rig.check("claims (" + mode + ") region: exactly the allowed blocks broke",
                exact, "mismatch");
        // `exact` only covers the arena, a duped drop would not show in it.
        Rig.eq("claims (" + mode + ") region: loot is one coal_ore per allowed block",
                12, Rig.grab().count(Items.COAL_ORE));
        Rig.eq("claims (" + mode + ") region: no chain left", 0, Chain.count());
        BreakGuard.allow = null;
    }

    // -- claims hole: one refused column inside the vein --

    private static void hole(String mode, boolean animation) {
        SceneHelpers.arena();
        Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(1, 1, 1, 5, 2, 2, Blocks.COAL_ORE);
        // A 5x2x2 cube of 20 cells with column x = base+3 refused leaves 16 that may break;
        // columns 4 and 5 can only break if refused ore does not stop the vein.
        BreakGuard.allow = (lv, pos) -> pos.getX() != Rig.base.getX() + 3;
        Rig.strike(Rig.at(1, 1, 1), true);
        run(animation);
        boolean exact = true;
        for (BlockPos p : cells) {
            exact &= Rig.level.getBlockState(p).isAir()
                    == (p.getX() != Rig.base.getX() + 3);
        }
        Rig.check("claims (" + mode + ") hole: all but the refused column broke,"
                        + " the chain went on",
                exact && Rig.air(cells) == 16, "air " + Rig.air(cells));
        Rig.eq("claims (" + mode + ") hole: loot of the 16", 16,
                Rig.grab().count(Items.COAL_ORE));
        BreakGuard.allow = null;
    }

    // A hostile claim that starts denying mid vein, and one that throws.
    // Neither may keep the chain alive and neither may cost the pickaxe.
    private static void hostile(String mode, boolean animation) {
        SceneHelpers.arena();
        Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        // A 4x2x4 cube has 32 cells; the guard allows only the first six times it is asked, so 6
        // break and 26 stay ore.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 4, 2, 4, Blocks.COAL_ORE);
        AtomicInteger asked = new AtomicInteger();
        BreakGuard.allow = (lv, pos) -> asked.incrementAndGet() <= 6;
        Rig.strike(Rig.at(1, 1, 1), true);
        run(animation);
        Rig.eq("claims (" + mode + ") hostile cancel: 6 blocks broke,"
                        + " then every break was refused",
                6, Rig.air(cells));
        Rig.check("claims (" + mode + ") hostile cancel: the chain ended and the rest is ore",
                Chain.count() == 0
                        && remaining(cells) == 26
                        && !Vein.running(),
                "chains " + Chain.count());
        Rig.eq("claims (" + mode + ") hostile cancel: loot of the 6",
                6, Rig.grab().count(Items.COAL_ORE));
        SceneHelpers.noLeak("claims (" + mode + ") hostile cancel");

        // The second half keeps the config chosen for this mode above.
        SceneHelpers.arena();
        Rig.hold(Rig.pick(1, 0));
        cells = Rig.cube(1, 1, 1, 4, 2, 4, Blocks.COAL_ORE);
        AtomicInteger calls = new AtomicInteger();
        // Throws on the fourth call, so calls one to three are allowed and at least three cells
        // can break before it fails.
        BreakGuard.allow = (lv, pos) -> {
            if (calls.incrementAndGet() == 4) {
                throw new IllegalStateException("hostile claim mod");
            }
            return true;
        };
        try {
            Rig.strike(Rig.at(1, 1, 1), true);
            run(animation);
        } catch (RuntimeException e) {
            Rig.check("claims (" + mode + ") hostile throw: the exception stays inside the vein",
                    false, e.toString());
        }
        // The counts are loose because how many blocks break after the throw is not fixed; the
        // check only needs the vein to stop with some ore left.
        Rig.check("claims (" + mode + ") hostile throw: nothing running, the pickaxe and the world are fine",
                Chain.count() == 0 && !Vein.running()
                        && Rig.air(cells) >= 3
                        && remaining(cells) > 0,
                "chains " + Chain.count() + ", air " + Rig.air(cells));
        Rig.grab();
        SceneHelpers.noLeak("claims (" + mode + ") hostile throw");
        BreakGuard.allow = null;
    }

    // If the struck block itself is refused, nothing breaks and no chain starts.
    private static void refusedStruck(String mode, boolean animation) {
        SceneHelpers.arena();
        Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        // Refuses every block, including the struck one.
        BreakGuard.allow = (lv, pos) -> false;
        // strike's result must be false as well, so the refused break is reported to the caller.
        boolean ok = Rig.strike(Rig.at(2, 2, 2), true);
        run(animation);
        Rig.check("claims (" + mode + ") struck block refused: nothing breaks and no chain starts",
                !ok && Rig.air(cells) == 0 && Chain.count() == 0,
                "ok " + ok + ", air " + Rig.air(cells));
        BreakGuard.allow = null;
    }

    // Shrinks the world border around the arena and restores it afterwards.
    // Blocks past it must not come down with a vein.
    private static void border() {
        SceneHelpers.arena();
        Config.use(Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        List<BlockPos> cells = Rig.cube(1, 1, 1, 8, 2, 2, Blocks.COAL_ORE);
        // The border's centre and size are saved first, since the border belongs to the whole
        // level and is put back in finally.
        WorldBorder wb = Rig.level.getWorldBorder();
        double cx = wb.getCenterX();
        double cz = wb.getCenterZ();
        double size = wb.getSize();
        try {
            // Centred at base+4 with size 8, the border cuts across the 8-long row of cells from x
            // = base+1 to base+8, so some cells lie inside and some outside.
            wb.setCenter(Rig.base.getX() + 4, Rig.base.getZ() + 4);
            wb.setSize(8.0);
            Rig.strike(Rig.at(1, 1, 1), true);
            // Compare each block against the border itself.
            boolean exact = true;
            for (BlockPos p : cells) {
                // Each cell is compared with the border's own bounds test rather than a computed
                // edge, so the check does not depend on whether the edge counts as inside.
                exact &= Rig.level.getBlockState(p).isAir()
                        == wb.isWithinBounds(p);
            }
            Rig.check("claims: blocks outside the world border stay ore,"
                            + " inside break",
                    exact && Rig.air(cells) > 1 && remaining(cells) > 0,
                    "air " + Rig.air(cells));
        } finally {
            wb.setSize(size);
            wb.setCenter(cx, cz);
        }
        Rig.grab();
    }

    // -- conflict: known vein mining mods give one warning each --

    static void conflict(MinecraftServer s) {
        Rig.begin(s);
        Rig.check("conflict: none of the known mods is loaded here",
                Conflicts.present().isEmpty(), Conflicts.present().toString());

        // The list holds three known ids, one unknown id and a repeat of the first; the result
        // keeps only the known ones, each once, in the order given.
        List<String> found = Conflicts.use(
                List.of("ftbultimine", "liteminer", "notamod", "oreexcavation",
                        "ftbultimine"));
        Rig.check("conflict: three known mods found, unknown and duplicate ignored",
                found.equals(List.of("ftbultimine", "liteminer", "oreexcavation")),
                found.toString());
        // One warning per found mod, so three in all.
        Rig.eq("conflict: one warning each", 3, Conflicts.warnings());

        // An empty list clears it and logs nothing.
        Conflicts.use(List.of());
        Rig.check("conflict: an empty list clears it",
                Conflicts.present().isEmpty(), Conflicts.present().toString());
        // The warning count stays 3: clearing with an empty list adds no warning.
        Rig.eq("conflict: and logs nothing", 3, Conflicts.warnings());
    }

    // -- lag: a server that cannot keep up mines smaller veins --

    static void lag(MinecraftServer s) {
        Rig.begin(s);
        Lag.reset();
        try {
            // A fake clock in nanoseconds lets the scene choose the length of each tick instead of
            // waiting on real time.
            long[] now = {1_000_000_000L};
            Lag.clock = () -> now[0];
            // Twelve ticks of 150 ms each.
            for (int i = 0; i < 12; i++) {
                // 15,000,000 x 10 = 150,000,000 ns, which is 150 ms per tick.
                now[0] += 15_000_000L * 10;
                Hooks.serverTickEnd(s);
            }
            Rig.check("lag: 10+ ticks of 150 ms trip the guard",
                    Lag.active() && Lag.maxBlocks(64) == 32,
                    "active " + Lag.active());
            sizeUnderLag("lag", false, 32);
            sizeUnderLag("lag (chain)", true, 32);

            // Nine good ticks of 20 ms are not enough to lift it.
            for (int i = 0; i < 9; i++) {
                // 20,000,000 ns is 20 ms, a good tick.
                now[0] += 20_000_000;
                Hooks.serverTickEnd(s);
            }
            Rig.check("lag: still halved after 9 good ticks",
                    Lag.active(), "active " + Lag.active());
            // The tenth good tick in a row is the one that lifts the guard, so maxBlocks(64) gives
            // 64 again.
            now[0] += 20_000_000;
            Hooks.serverTickEnd(s);
            Rig.check("lag: 10 good ticks lift it",
                    !Lag.active() && Lag.maxBlocks(64) == 64,
                    "active " + Lag.active());
            sizeUnderLag("lag recovered", false, 64);
        } finally {
            // The guard is global, no scene may inherit it.
            Lag.reset();
            Config.use(Rig.PLAIN);
        }
        rateCap();
        reach();
        Rig.clear();
    }

    private static void sizeUnderLag(String name, boolean animation,
                                     int expected) {
        SceneHelpers.arena();
        Config.use(animation ? Config.Values.DEFAULTS : Rig.PLAIN);
        Rig.hold(Rig.pick(1, 0));
        // A 4x4x4 cube is 64 cells, struck at (2,2,2); settle runs for both modes, so the count
        // covers the whole chain.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 4, 4, 4, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        Rig.settle();
        Rig.eq(name + ": a vein of 64 coal breaks " + expected,
                expected, Rig.air(cells));
        Rig.grab();
        // The config is global, make sure it is plain again.
        Config.use(Rig.PLAIN);
    }

    // -- rate: one player runs at most three chains at once --

    private static void rateCap() {
        SceneHelpers.arena();
        Config.use(Config.Values.DEFAULTS);
        Rig.hold(Rig.pick(1, 0));
        List<List<BlockPos>> blobs = new ArrayList<>();
        // Each blob is a 2x2x2 cube of 8 cells at x offsets 0, 3, 6 and 9, one column apart, so
        // the four never join into one vein.
        for (int i = 0; i < 4; i++) {
            blobs.add(Rig.cube(i * 3, 1, 2, 2, 2, 2, Blocks.COAL_ORE));
        }
        // All four strikes happen with no settle between them, so the first three chains are still
        // running when the fourth starts.
        for (int i = 0; i < 4; i++) {
            Rig.strike(Rig.at(i * 3, 1, 2), true);
        }
        Rig.eq("rate: three chains run", Chain.MAX_PER_PLAYER, Chain.count());
        Rig.eq("rate: they are all this player's", Chain.MAX_PER_PLAYER, Chain.countFor(Rig.player));
        // The fourth strike is over the per-player cap, so only its struck block breaks through
        // the normal break.
        Rig.eq("rate: the fourth vein gave only its struck block",
                1, Rig.air(blobs.get(3)));
        // After settling, each of the first three chains must have mined its whole 8-cell blob.
        Rig.settle();
        for (int i = 0; i < 3; i++) {
            Rig.eq("rate: blob " + i + " finished", 8, Rig.air(blobs.get(i)));
        }
        Rig.grab();
        SceneHelpers.noLeak("rate");
        Config.use(Rig.PLAIN);
    }

    // -- reach: the scan stays within 16 blocks of the struck block --

    private static void reach() {
        SceneHelpers.arena();
        BlockPos mid = Rig.at(6, 6, 6);
        List<BlockPos> line = new ArrayList<>();
        // A line of 41 coal ore from 20 blocks west to 20 blocks east of mid.
        for (int dx = -20; dx <= 20; dx++) {
            BlockPos p = mid.offset(dx, 0, 0);
            Rig.set(p, Blocks.COAL_ORE.defaultBlockState());
            line.add(p);
        }
        // Calls the scan directly instead of striking, so the result is just the list of cells
        // found.
        List<BlockPos> found = Vein.scan(Rig.level, Rig.player.position(), mid,
                "coal", 500, 4096, true);
        int far = 0;
        for (BlockPos p : found) {
            far = Math.max(far, Math.abs(p.getX() - mid.getX()));
        }
        // 32 cells with the farthest at Vein.REACH means 16 on each side, so the struck cell mid
        // is not in the list.
        Rig.check("reach: a line of 41 gives 32 cells within 16 blocks",
                found.size() == 32 && far == Vein.REACH,
                found.size() + " cells, farthest " + far);
        // The line reaches 20 blocks each way from mid, so it is cleared cell by cell.
        for (BlockPos p : line) {
            Rig.set(p, Blocks.AIR.defaultBlockState());
        }
    }
}
