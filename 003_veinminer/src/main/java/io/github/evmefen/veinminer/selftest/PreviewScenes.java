/*
 * Drives preview captures on the settings hub through a Script. world saves the default config,
 * opens the config screen at GUI scale 2, then for each kind from kinds and each of its variants
 * saves the changed config on the server, reveals and hovers the row, pins Preview.debugTime and
 * starts one-frame captures. presets does the same for the preset rows. The run then sets the time
 * back to -1, closes the screen and saves the defaults again. spec and token read the options from
 * the scene property.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.profetsettings.ProfetSettingsScreen;
import io.github.evmefen.veinminer.client.config.ConfigScreens;
import io.github.evmefen.veinminer.server.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Preview captures on the settings hub: for each row, set the value under test, hover the
 * row, pin the preview time and capture frames, then the same for the presets.
 */
final class PreviewScenes {

    private PreviewScenes() {}

    private record Variant(String name, UnaryOperator<Config.Values> config) {}

    /**
     * frac is passed to debugPoint together with key; every kind passes -1 except size, which
     * passes 0.5.
     */
    private record Kind(String kind, String key, float frac, List<Variant> variants) {}

    /**
     * True when any comma-separated entry is "preview" or starts with "preview:", e.g.
     * "players,preview:dense".
     */
    static boolean wanted(String only) {
        return spec(only) != null;
    }

    /** The comma-separated entry that starts with "preview", or null. */
    private static String spec(String only) {
        for (String t : only.split(",")) if (t.equals("preview") || t.startsWith("preview:")) return t;
        return null;
    }

    /**
     * Splits the preview entry on colons and returns the rest of the first part that starts with
     * prefix: "preview:step=100:dense" with "step=" gives "100". spec must be non-null here, or
     * split throws, so this is only reached after wanted.
     */
    private static String token(String only, String prefix) {
        for (String t : spec(only).split(":")) if (t.startsWith(prefix)) return t.substring(prefix.length());
        return null;
    }

    /**
     * A variant that leaves the values as given, so the row is captured with the defaults.
     */
    private static Variant on(String n) {
        return new Variant(n, v -> v);
    }

    private static List<Kind> kinds() {
        List<Kind> out = new ArrayList<>();
        out.add(new Kind("chain", "animation", -1f, List.of(
                on("on"), new Variant("off", v -> v.animation(false)))));
        out.add(new Kind("sneak", "require_sneak", -1f, List.of(
                on("on"), new Variant("off", v -> v.requireSneak(false)))));
        List<Variant> sizes = new ArrayList<>();
        // Each lambda captures its own n from the loop, giving variants n8, n16, n24 and n64.
        for (int n : new int[] {8, 16, 24, 64}) sizes.add(new Variant("n" + n, v -> v.maxBlocks(n)));
        out.add(new Kind("size", "max_blocks", 0.5f, sizes));
        out.add(new Kind("diagonal", "diagonal", -1f, List.of(
                on("on"), new Variant("off", v -> v.diagonal(false)))));
        out.add(new Kind("wear", "durability", -1f, List.of(
                on("on"), new Variant("off", v -> v.durability(false)))));
        out.add(new Kind("loot", "drops", -1f, List.of(
                on("front"), new Variant("feet", v -> v.drops(1)),
                new Variant("noanim", v -> v.animation(false)),
                new Variant("noanim-feet", v -> v.animation(false).drops(1)))));
        out.add(new Kind("messages", "feedback", -1f, List.of(
                on("on"), new Variant("off", v -> v.feedback(false)))));
        // Both group variants set the flag explicitly, so neither depends on the group's default.
        for (String g : new String[] {"dirt", "sand", "gravel", "clay", "coal", "iron",
                "copper", "gold", "redstone", "lapis", "diamond", "emerald", "quartz", "netherite_scrap"}) {
            out.add(new Kind("group:" + g, g, -1f, List.of(
                    new Variant("on", v -> v.group(g, true)),
                    new Variant("off", v -> v.group(g, false)))));
        }
        return out;
    }

    /** Captures every kind and variant, either as a stepped grid or, with ":dense", at 60 frames per second. */
    static void world(Script s) {
        String only = System.getProperty("veinminer.selftest.scene", "all");
        String limit = token(only, "k="); // preview:k=chain+loot — only these hover kinds
        // Defaults are a 250 ms step and a 4500 ms length; a value that is not a number makes
        // parseInt throw.
        int step = Integer.parseInt(java.util.Objects.requireNonNullElse(token(only, "step="), "250"));
        int len = Integer.parseInt(java.util.Objects.requireNonNullElse(token(only, "len="), "4500"));
        boolean dense = spec(only).contains(":dense");
        s.server(srv -> Config.save(Config.Values.DEFAULTS)).run(mc -> {
            mc.options.guiScale().set(2);
            UiInput.resize(mc);
            TestCompat.setScreen(mc, ConfigScreens.create(null));
        }).waitTicks(30);
        for (Kind k : kinds()) {
            // Kinds are matched with "group:" stripped, so "k=coal+chain" selects group:coal and
            // chain.
            if (limit != null
                    && !List.of(limit.split("\\+")).contains(k.kind().replace("group:", ""))) continue;
            for (Variant v : k.variants()) {
                // For example group:iron with variant off gives the tag "group-iron-off".
                String tag = k.kind().replace(':', '-') + "-" + v.name();
                // The row is revealed and left 4 ticks before its point is asked for, then hovered
                // with the time pinned to 0; 15 ticks later the shown preview kind must equal the
                // kind name.
                s.server(srv -> Config.save(v.config().apply(Config.Values.DEFAULTS)))
                        .run(mc -> ((ProfetSettingsScreen) TestCompat.screen(mc)).debugRevealRow(k.key()))
                        .waitTicks(4)
                        .run(mc -> {
                            int[] p = ((ProfetSettingsScreen) TestCompat.screen(mc)).debugPoint(k.key(), k.frac());
                            ((ProfetSettingsScreen) TestCompat.screen(mc)).debugHover(p[0], p[1]);
                            Preview.debugTime = 0;
                        }).waitTicks(15)
                        .check("preview: " + k.key() + " shows " + k.kind(),
                                mc -> k.kind().equals(((ProfetSettingsScreen) TestCompat.screen(mc)).debugPreviewKind())
                                        ? null : "shows " + ((ProfetSettingsScreen) TestCompat.screen(mc)).debugPreviewKind());
                if (dense) {
                    // len * 60 / 1000 frames: with 4500 that is 270, at t = i * 1000 / 60 ms in
                    // whole numbers (0, 16, 33, ...). Each frame waits for the previous capture to
                    // finish, for at most 40.
                    for (int i = 0; i < len * 60 / 1000; i += 1) {
                        int t = i * 1000 / 60;
                        s.run(mc -> {
                            Preview.debugTime = t;
                            SelfTest.startCapture(String.format("ui-dense-%s-%04d", tag, t), 1);
                        }).until("dense frame written", 40, mc -> !SelfTest.capturing());
                    }
                    // Dense mode skips the stepped frames for this variant.
                    continue;
                }
                // With the defaults this captures t = 0, 250, ..., 4250, so 18 frames, with 3
                // ticks on each side of the capture.
                for (int t = 0; t < len; t += step) {
                    int at = t;
                    s.run(mc -> Preview.debugTime = at).waitTicks(3)
                            .run(mc -> SelfTest.startCapture("ui-pv-" + tag + "-" + at, 1))
                            .waitTicks(3);
                }
            }
        }
        // limit.contains is a substring test, so any k= value containing "presets" runs them.
        if (limit == null || limit.contains("presets")) {
            presets(s, 9000, 500, spec(only).contains(":trans"));
        }
        s.run(mc -> {
            Preview.debugTime = -1;
            TestCompat.setScreen(mc, null);
        }).server(srv -> Config.save(Config.Values.DEFAULTS));
    }

    /** Hovers each preset row and captures its preview; with trans, only the "everything" preset around its middle. */
    private static void presets(Script s, int len, int step, boolean trans) {
        // Index idx is passed to debugPresetPoint and the check expects "preset." + ids[idx], so
        // this order must match the screen's preset rows.
        String[] ids = {"default", "small", "everything", "instant"};
        // Scrolls to the top before hovering the presets.
        s.server(srv -> Config.save(Config.Values.DEFAULTS))
                .run(mc -> ((ProfetSettingsScreen) TestCompat.screen(mc)).debugScroll(0))
                .waitTicks(8);
        for (int i = 0; i < ids.length; i++) {
            int idx = i;
            s.run(mc -> {
                int[] p = ((ProfetSettingsScreen) TestCompat.screen(mc)).debugPresetPoint(idx);
                ((ProfetSettingsScreen) TestCompat.screen(mc)).debugHover(p[0], p[1]);
                Preview.debugTime = 0;
            }).waitTicks(15)
                    .check("preview: preset " + ids[i] + " shows its scene",
                            mc -> ("preset." + ids[idx]).equals(((ProfetSettingsScreen) TestCompat.screen(mc)).debugPreviewKind())
                                    ? null : "shows " + ((ProfetSettingsScreen) TestCompat.screen(mc)).debugPreviewKind());
            if (trans) {
                // Frames from 2200 to 7600 ms, skipping 4200 to 5200.
                if (ids[i].equals("everything")) {
                    // 108 steps of 50 ms minus the 20 skipped ones gives 88 frames; in trans mode
                    // every other preset captures nothing.
                    for (int t = 2200; t < 7600; t += 50) {
                        if (t >= 4200 && t < 5200) continue;
                        int at = t;
                        s.run(mc -> Preview.debugTime = at).waitTicks(2)
                                .run(mc -> SelfTest.startCapture("ui-pv-preset-everything-" + at, 1)).waitTicks(3);
                    }
                }
                continue;
            }
            // Called with 9000 and 500, so 18 frames per preset, at 0 to 8500 ms.
            for (int t = 0; t < len; t += step) {
                int at = t;
                s.run(mc -> Preview.debugTime = at).waitTicks(3)
                        .run(mc -> SelfTest.startCapture("ui-pv-preset-" + ids[idx] + "-" + at, 1))
                        .waitTicks(3);
            }
        }
    }

}
