/*
 * Assembles the self-test script by appending steps in a fixed order, picking scenes from the
 * comma-separated veinminer.selftest.scene property. Title-screen scenes are queued first, then
 * world creation and a wait for it to load, then every in-world scene. Steps are chained on one
 * Script: run acts on the client, server acts on the server, check fails with the returned text
 * unless it is null, and until waits for a condition up to a tick limit. chainPerf and report turn
 * captured frame times into a recorded summary line.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.platform.Platform;

/** The test scripts. */
final class Scenarios {
  private Scenarios() {}

  /** Builds the script for the scenes named in the veinminer.selftest.scene property. */
  static Script build() {
    Script s = new Script();
    // Without the property every "all" scene runs. Most tests use contains, which is a substring
    // match, so any name that includes a scene's key selects that scene.
    String only = System.getProperty("veinminer.selftest.scene", "all");
    // These title steps are queued before the world is created, because they expect the title
    // screen to be the open screen.
    if (ScreenScene.wanted(only)) ScreenScene.title(s);
    if (UiScenes.wanted(only)) UiScenes.title(s);
    if (ConfigButtonScene.wanted(only)) ConfigButtonScene.title(s);
    // The time suffix gives each run a new world name. The until then allows up to 2400 ticks for
    // a player, a level and no open screen.
    s.run(mc -> TestCompat.createWorld(mc, "veinminertest-" + System.currentTimeMillis()))
        .until("world to load", 2400, mc -> mc.player != null
            && mc.level != null && TestCompat.screen(mc) == null)
        .waitTicks(40) // let the world settle before the smoke check
        .check("world loaded", mc -> mc.player.isAlive() ? null : "player not alive");
    // Smoke runs only after the world check, because its checks read mc.player.
    if (only.equals("all") || only.contains("smoke")) smoke(s);

    if (ScreenScene.wanted(only)) ScreenScene.world(s);
    if (ScreenScene.pickerWanted(only)) ScreenScene.picker(s);
    if (UiScenes.wanted(only)) UiScenes.world(s);
    if (ConfigButtonScene.wanted(only)) ConfigButtonScene.world(s);
    if (PreviewScenes.wanted(only)) PreviewScenes.world(s);
    // Modded, fair and the scenes below are all queued after the world exists, so every one of
    // them runs inside the loaded world.
    if (only.equals("all") || only.contains("modded")) s.server(Modded::run);
    if (only.equals("all") || only.contains("fair")) s.server(Fair::run);
    // Only a name containing addonjar selects this scene, so "all" alone never runs it.
    if (only.contains("addonjar")) s.server(AddonJar::run);
    // Splitting the list and matching whole names keeps "chainview" and "chainperf" from also
    // selecting this scene.
    if (only.equals("all") || java.util.List.of(only.split(",")).contains("chain")) {
      // Face north, looking slightly down, then run the real chain with its frames captured.
      s.server(ChainScene::manual)
              .server(ChainScene::realStart)
              .run(mc -> { mc.player.setYRot(180f); mc.player.setXRot(8f); })
              .capture("chain", 150)
              .until("the real chain to end", 800, mc -> ChainScene.realDone())
              .until("chain frames written", 600, mc -> !SelfTest.capturing())
              .server(ChainScene::realCheck);
    }
    if (only.contains("real")) s.server(RealMods::run).waitTicks(20);
    if (only.contains("demo")) s.server(Demo::build).waitTicks(100);
    if (only.contains("perf")) {
      // Warm up, then run the chain three times before the report.
      s.server(Perf::warm).waitTicks(20);
      // Each of the three runs waits for Perf.done, with 10 ticks on either side of endRun, before
      // the next run starts.
      for (int i = 0; i < 3; i++) {
        s.server(Perf::startRun).until("the perf chain to end", 800, mc -> Perf.done())
            .waitTicks(10).server(Perf::endRun).waitTicks(10);
      }
      s.server(Perf::report);
    }
    if (only.contains("chainview")) {
      // "chainview" on its own films every subject. With more text, such as "chainview,small",
      // only subjects whose names appear in the string are filmed.
      for (String subject : ChainView.SUBJECTS) {
        if (only.equals("chainview") || only.contains(subject)) chainView(s, subject);
      }
    }
    if (only.contains("chainperf")) {
      chainPerf(s);
    }
    if (ProbeScene.wanted(only, "probe-board")) {
      ProbeScene.board(s);
    }
    if (ProbeScene.wanted(only, "probe-sweep")) {
      ProbeScene.sweep(s, only);
    }
    if (only.equals("all") || only.contains("groups")) {
      s.server(GroupsScene::run)
              .server(GroupsScene::startReload)
              .until("the data reload", 1200, mc -> GroupsScene.reloaded())
              .waitTicks(5)
              .server(GroupsScene::afterReload);
    }
    if (only.equals("all") || only.contains("blockentity")) {
      s.server(BlockEntityScene::run);
    }
    if (only.equals("all") || only.contains("ground")) {
      // Instant cases run together; live ones run one at a time.
      s.server(GroundScene::instant);
      // Each live case gets its own start, poll and finish. The next case is queued only after the
      // previous finish, so live cases never overlap.
      for (String name : GroundScene.LIVE) {
        s.server(server -> GroundScene.start(server, name))
                .until("the ground case " + name, 900, mc -> GroundScene.poll(mc, name))
                .server(server -> GroundScene.finish(server, name));
      }
    }
    if (SceneHelpers.want(only, "tools")) s.server(ToolsScene::run);
    if (only.equals("all") || java.util.List.of(only.split(",")).contains("custom")) {
      s.server(CustomScene::run)
              .server(CustomScene::edit)
              .waitTicks(60)
              .server(CustomScene::checkEdit);
    }
    if (SceneHelpers.want(only, "conflict")) s.server(Gates::conflict);
    if (SceneHelpers.want(only, "fake")) s.server(Gates::fake);
    if (SceneHelpers.want(only, "claims")) s.server(Gates::claims);
    if (SceneHelpers.want(only, "takeover")) s.server(TakeoverScene::run);
    // Only when named in the list: not part of "all".
    if (java.util.List.of(only.split(",")).contains("jdt")) s.server(JdtScene::run);
    if (java.util.List.of(only.split(",")).contains("jdtview")) jdtView(s);
    if (SceneHelpers.want(only, "lag")) s.server(Gates::lag);
    if (SceneHelpers.want(only, "players")) s.server(Persist::players);
    if (SceneHelpers.want(only, "config_reload")) {
      // Each config step waits 60 ticks before the next check.
      s.server(Persist::configEdit).waitTicks(60)
              .server(Persist::configCheckEdit)
              .waitTicks(60)
              .server(Persist::configCheckBroken)
              .waitTicks(60)
              .server(Persist::configCheckFixed);
    }
    if (SceneHelpers.want(only, "hooks")) {
      // Install the add-on's hooks, wait until they are loaded, check them, then check they are gone.
      s.server(Gates::hooksInstall)
              .until(
                      "the add-on's loaded function",
                      800,
                      mc -> Gates.hooksLoaded())
              .waitTicks(10)
              .server(Gates::hooksCheck)
              .waitTicks(80)
              .server(Gates::hooksGone);
    }
    if (only.equals("enchanted") || java.util.List.of(only.split(",")).contains("enchanted")) {
      EnchantedAddon.build(s);
    }
    if (SceneHelpers.want(only, "migrate")) {
      // Install the 1.3.3 pack, migrate, then check the result.
      s.server(Persist::migrateInstall)
              .waitTicks(100)
              .server(Persist::migrateRun)
              .waitTicks(100)
              .server(Persist::migrateAfter);
    }
    if (SceneHelpers.want(only, "crash")) {
      // The crash case, then a chain that has to end after its chunk is unloaded.
      s.server(Crash::crash)
              .server(Crash::unloadStart)
              .until("the far chain to end", 800, mc -> Crash.unloadDone())
              .waitTicks(40)
              .server(Crash::unloadCheck);
    }
    return s;
  }

  /** Films the veinpm chain with the JdtScene equipment. */
  private static void jdtView(Script s) {
    // The capture is stopped after a fixed 80 ticks following the strike, rather than when the
    // chain ends. The finish step is queued only after all frames are written.
    s.server(server -> ChainView.build(server, "veinpm"))
            .server(JdtScene::equip)
            .waitTicks(80)
            .run(ChainView::aim)
            .waitTicks(20)
            .capture("jdtview", 600)
            .waitTicks(20)
            .server(ChainView::strike)
            .waitTicks(80)
            .stopCapture()
            .until(
                    "jdtview frames written",
                    600,
                    mc -> !SelfTest.capturing())
            .server(server -> ChainView.finish(server, "veinpm"));
  }

  /** A filmed chain scene: build, aim, strike, film. */
  private static void chainView(Script s, String subject) {
    // Capture begins 6 ticks before the strike, so the first frames show the untouched vein. It is
    // stopped 30 ticks after the chain ends.
    s
      .server(server -> ChainView.build(server, subject))
      .waitTicks(80)
      .run(ChainView::aim)
      .waitTicks(20)
      .capture(subject, 1500)
      .waitTicks(6)
      .server(ChainView::strike)
      .until("the " + subject + " chain to end", 800, mc -> ChainView.done())
      .waitTicks(30)
      .stopCapture()
      .until(subject + " frames written", 600, mc -> !SelfTest.capturing())
      .server(server -> ChainView.finish(server, subject))
      .waitTicks(20);
  }

  /** Render frame times idle and during a chain. */
  private static void chainPerf(Script s) {
    // The vein size is set before build, so the "small" subject is built with 64 blocks.
    s
      .server(server -> {
        ChainView.vein(64);
        ChainView.build(server, "small");
      })
      .waitTicks(100)
      .run(ChainView::aim)
      .waitTicks(20)
      .run(mc -> SelfTest.frameTimes(true))
      .waitTicks(100)
      .run(mc -> report("idle"))
      .run(mc -> SelfTest.frameTimes(true))
      .server(ChainView::strike)
      .until("the perf chain to end", 800, mc -> ChainView.done())
      .waitTicks(30)
      .run(mc -> report("vein"))
      .run(mc -> SelfTest.frameTimes(false))
      .server(server -> ChainView.finish(server, "small"))
      .waitTicks(20);
  }

  /**
   * Reads the median, the 99th percentile and the worst frame by index, which relies on frameMs
   * being sorted ascending. With 200 frames these are f[100], f[198] and f[199].
   */
  private static void report(String what) {
    double[] f = SelfTest.frameMs();
    // Fewer than 20 frames is recorded as a failure instead of a summary.
    if (f.length < 20) {
      SelfTest.record("chainperf " + what, false, "only " + f.length + " frames");
      return;
    }
    double sum = 0, p50 = f[f.length / 2], p99 = f[(int) (f.length * 0.99)], max = f[f.length - 1];
    int slow = 0;
    for (double v : f) {
      // Example: 200 frames summing to 2500 ms gives an average of 1000 * 200 / 2500 = 80 fps.
      sum += v;
      // The threshold is 1000 / 60 ≈ 16.67 ms, the length of one frame at 60 fps.
      if (v > 1000 / 60.0) slow++; // frames under 60 fps
    }
    String line =
      String.format(
        "%s: %d frames, avg %.0f fps, median %.1f ms, 1%% low %.0f fps (p99 %.1f ms), worst %.1f ms, %d frames over 16.7 ms",
        what,
        f.length,
        1000.0 * f.length / sum,
        p50,
        1000 / p99,
        p99,
        max,
        slow
      );
    // A report with enough frames is always recorded as passing; the numbers only go into the
    // message.
    SelfTest.record("chainperf " + what, true, line);
  }

  /** Checks the mod is loaded and the capture path writes a frame. */
  private static void smoke(Script s) {
    // Each check passes when its function returns null. The capture asks for one frame, and until
    // waits up to 200 ticks for it to be written.
    s.check("mod loaded", mc -> Platform.get().isModLoaded("veinminer") ? null : "veinminer not loaded")
            .check("player alive", mc -> mc.player.isAlive() ? null : "player not alive")
            .capture("smoke", 1)
            .until("smoke frame written", 200, mc -> !SelfTest.capturing())
            .waitTicks(10);
  }
}
