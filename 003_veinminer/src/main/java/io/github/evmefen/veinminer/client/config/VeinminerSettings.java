package io.github.evmefen.veinminer.client.config;

import io.github.evmefen.profetsettings.ModDef;
import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.profetsettings.Setting;
import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.client.VeinminerClient;
import io.github.evmefen.veinminer.client.preview.Previews;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.GroupData;
import io.github.evmefen.veinminer.server.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;

/**
 * The mod's settings as data, for Profet Settings. Every setting edits a session copy, which is saved at
 * once. On a server this edits nothing and says why.
 */
public final class VeinminerSettings {

    /** The settings screen's "most blocks" steps, so both offer the same values. */
    private static final int[] STEPS = VeinminerScreen.STEPS;

    /** Earth groups; these mine with any shovel. */
    private static final List<String> EARTH = List.of("dirt", "sand", "gravel", "clay");

    /**
     * Kept equal to the screen's list so both menus show the same ores in the same order.
     */
    private static final List<String> ORES = List.of("coal", "iron", "copper", "gold", "redstone",
            "lapis", "diamond", "emerald", "quartz", "netherite_scrap");

    /** The session copy: what the menu edits. */
    private static Config.Values pending = Config.Values.DEFAULTS;

    /** Groups the integrated server last reported. */
    private static List<String> liveGroups = List.of();

    // Ancient debris is one switch behind two group ids; the menu shows one row and flips both.
    private static final String DEBRIS = "netherite_scrap";
    /**
     * This tag never gets its own row; group() sets it together with DEBRIS.
     */
    private static final String DEBRIS_TAG = "ancient_debris";

    private VeinminerSettings() {}

    /** A translated string under the mod's key prefix. */
    private static String t(final String key) {
        return I18n.get("veinminer." + key);
    }

    /**
     * On a server the server's settings apply. Read live, so the menu stops offering writes the moment the
     * connection changes.
     */
    public static boolean remote() {
        final Minecraft mc = Minecraft.getInstance();
        // The title screen has no level, so it counts as local and edits are allowed.
        return mc.level != null && mc.getSingleplayerServer() == null;
    }

    /** One gate for every writer: on a server nothing changes. */
    private static void set(final Config.Values next) {
        // Every setting writes through here. The pickers assign pending directly, but they refuse
        // to open while remote.
        if (!remote()) {
            pending = next;
        }
    }

    /** Saves on the integrated server's thread when there is one, otherwise right here. */
    private static void save(final Config.Values next) {
        final Minecraft mc = Minecraft.getInstance();
        // A failed save is only logged here; nothing is shown to the player.
        final Runnable job = () -> {
            final String error = Config.save(next);
            if (error != null) {
                VeinminerClient.LOG.warn("Veinminer: settings not saved ({})", error);
            }
        };
        final IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            server.execute(job);
        } else {
            job.run();
        }
    }

    /** Opens the block picker; its result is saved and the player returns to {@code parent}. */
    private static void openPicker(final Screen parent) {
        if (remote()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        Compat.setScreen(mc, new BlockPickerScreen(parent, pending.customBlocks(), entries -> {
            // A removed entry takes its group toggle with it; a kept entry keeps its state.
            final Map<String, Boolean> groups = new HashMap<>(pending.groups());
            for (final String gone : pending.customBlocks()) {
                if (!entries.contains(gone)) {
                    groups.remove(gone);
                }
            }
            final Config.Values c = pending.customBlocks(entries);
            pending = new Config.Values(c.maxBlocks(), c.requireSneak(), c.drops(), c.durability(),
                    c.diagonal(), c.animation(), c.feedback(), c.visitCap(),
                    Map.copyOf(groups), c.customBlocks(), c.customTools());
            // Unlike the screen, this saves the picker's result at once.
            save(pending);
            Compat.setScreen(mc, parent);
        }));
    }

    /** Opens the tool picker; its result is saved and the player returns to {@code parent}. */
    private static void openToolPicker(final Screen parent) {
        if (remote()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        Compat.setScreen(mc, new ToolPickerScreen(parent, pending.customTools(), entries -> {
            pending = pending.customTools(entries);
            save(pending);
            Compat.setScreen(mc, parent);
        }));
    }

    /** The action button's description, reading back the selection — the label alone doesn't show it. */
    private static String toolsNow() {
        final List<String> names = new ArrayList<>();
        for (final String entry : pending.customTools()) {
            names.add(ToolIndex.label(entry));
        }
        if (names.isEmpty()) {
            return t("setting.pick_tools.desc");
        }
        String list = String.join(", ", names);
        // The cut keeps the text at 90 characters: 87 plus the three dots.
        if (list.length() > 90) {
            list = list.substring(0, 87) + "...";
        }
        return I18n.get("veinminer.setting.pick_tools.desc.now", list);
    }

    /**
     * This uses the same nearest-step rule as the screen, taking the lower step on a tie. For
     * example, step(16) is 1 and step(128) is 7.
     */
    private static int step(final int blocks) {
        int best = 0;
        for (int i = 1; i < STEPS.length; i++) {
            if (Math.abs(STEPS[i] - blocks) < Math.abs(STEPS[best] - blocks)) {
                best = i;
            }
        }
        return best;
    }

    private static Setting bool(
            final String key, final boolean def,
            final Function<Config.Values, Boolean> get,
            final BiFunction<Config.Values, Boolean, Config.Values> with) {
        // The label and description are looked up as "veinminer.setting.<key>" and
        // "veinminer.setting.<key>.desc".
        return Setting.bool(key, t("setting." + key), t("setting." + key + ".desc"),
                () -> get.apply(pending), v -> set(with.apply(pending, v)), def);
    }

    private static Setting group(final String name, final String label, final String desc, final String preview) {
        // The default comes from GroupData rather than from Config.Values.DEFAULTS.
        final boolean def = GroupData.defaultOn(name);
        if (name.equals(DEBRIS)) {
            // The switch shows on only when both ids are on. A mixed state reads as off, and
            // flipping the switch sets both ids.
            return Setting.bool(name, label, desc,
                    () -> pending.groupOn(DEBRIS) && pending.groupOn(DEBRIS_TAG),
                    // one switch sets both ids
                    v -> set(pending.group(DEBRIS, v).group(DEBRIS_TAG, v)), def)
                    .preview(preview);
        }
        return Setting.bool(name, label, desc, () -> pending.groupOn(name), v -> set(pending.group(name, v)), def)
                .preview(preview);
    }

    /** The groups the integrated server reports, waiting up to 300 ms for its answer. */
    private static List<String> liveNames() {
        final Minecraft mc = Minecraft.getInstance();
        final IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            return liveGroups; // no integrated server to ask: keep the last answer
        }
        // This blocks the client thread for up to 300 ms. On a timeout or any other failure, the
        // last answer stays.
        try {
            liveGroups = server.submit(() -> new ArrayList<>(Groups.sizes().keySet()))
                    .get(300, TimeUnit.MILLISECONDS);
        } catch (final Exception e) {
            // keep the last answer
            Veinminer.LOG.debug("Veinminer: using the last known group list ({})", e.toString());
        }
        return liveGroups;
    }

    /** The built-in ores, then every other known group that is not shown elsewhere. */
    private static List<String> oreNames(Set<String> customSeen) {
        // This uses the same filter as the screen's oreNames, plus the debris tag.
        final Set<String> extra = new TreeSet<>(pending.groups().keySet());
        extra.addAll(liveNames());
        extra.removeAll(ORES);
        extra.removeAll(EARTH);
        extra.remove(DEBRIS_TAG); // one switch (mirrored above), not two rows
        extra.removeAll(customSeen);
        extra.removeIf(n -> n.startsWith("#") || customSeen.contains("minecraft:" + n));
        final List<String> all = new ArrayList<>(ORES);
        all.addAll(extra);
        return all;
    }

    /** Builds the menu data. */
    public static ModDef create() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() == null) {
            Config.load(); // no integrated server: read the file
        }
        // While the menu's screen is open it rebuilds through here; reseeding then would undo its edits.
        if (!ProfetSettings.isScreen(Compat.screen(mc))) {
            pending = Config.get();
        }

        final Config.Values d = Config.Values.DEFAULTS;
        final ModDef m = new ModDef("veinminer", "Veinminer", "Veinminer",
                        ProfetSettings.modVersion("veinminer"), t("tagline"), "veinminer:icon.png")
                .issues("EvmeFen/veinminer");
        // The menu is locked with the server note only while remote.
        m.locked(() -> remote() ? t("note.server") : null);
        // every change is saved at once
        m.onChange = () -> { if (!remote()) save(pending); };
        // The snapshot restores and saves the values from when it was taken.
        m.snapshot = () -> {
            // pending is only ever replaced, never changed in place, so holding this reference
            // keeps the values from when the snapshot was taken.
            final Config.Values original = pending;
            return () -> {
                if (remote()) {
                    return; // server settings belong to the server
                }
                pending = original;
                save(original);
            };
        };

        // max_blocks runs over step indices 0 to 13 and shows each one as its block count. drops
        // is a two-way choice: any stored value but 1 shows as front, and picking writes 0 or 1.
        m.group(t("group.veining"),
                bool("require_sneak", d.requireSneak(), Config.Values::requireSneak, Config.Values::requireSneak)
                        .preview("sneak"),
                Setting.range("max_blocks", t("setting.max_blocks"), t("setting.max_blocks.desc"),
                        0, STEPS.length - 1, () -> step(pending.maxBlocks()),
                        i -> set(pending.maxBlocks(STEPS[i])), step(d.maxBlocks()))
                        .format(i -> I18n.get("veinminer.setting.max_blocks.value", STEPS[i]))
                        .preview("size"),
                bool("diagonal", d.diagonal(), Config.Values::diagonal, Config.Values::diagonal).preview("diagonal"),
                bool("durability", d.durability(), Config.Values::durability, Config.Values::durability)
                        .preview("wear"),
                bool("animation", d.animation(), Config.Values::animation, Config.Values::animation)
                        .preview("chain"),
                Setting.choice("drops", t("setting.drops"), t("setting.drops.desc"),
                        new String[] {t("drops.front"), t("drops.feet")},
                        () -> pending.drops() == 1 ? 1 : 0,
                        i -> set(pending.drops(i)), d.drops()).preview("loot"),
                bool("feedback", d.feedback(), Config.Values::feedback, Config.Values::feedback)
                        .preview("messages"));

        // Every group shown, in menu order, goes here for the previews and the diagnostics count.
        final List<String> groupNames = new ArrayList<>();

        final List<Setting> earth = new ArrayList<>();
        for (final String g : EARTH) {
            final String lower = VeinminerScreen.label(g).toLowerCase(Locale.ROOT);
            earth.add(group(g, VeinminerScreen.label(g), I18n.get("veinminer.desc.earth", lower),
                    Previews.group(g)));
            groupNames.add(g);
        }
        m.group(t("group.earth"), earth.toArray(new Setting[0]));

        // Only the current list counts here. Unlike the screen, no earlier picker rounds are
        // remembered.
        final Set<String> customSeen = new HashSet<>(pending.customBlocks());
        final List<Setting> custom = new ArrayList<>();
        custom.add(Setting.action("pick_blocks", t("setting.pick_blocks"), t("setting.pick_blocks.desc"),
                t("setting.pick_blocks.button"), VeinminerSettings::openPicker));
        // One toggle per chosen entry.
        for (final String entry : pending.customBlocks()) {
            final String label = BlockIndex.label(entry);
            final String desc = entry.startsWith("#")
                    ? t("desc.custom.tag")
                    : I18n.get("veinminer.desc.custom.block", label.toLowerCase(Locale.ROOT));
            custom.add(group(entry, label, desc, Previews.group(entry)));
            groupNames.add(entry);
        }
        m.group(t("group.custom"), custom.toArray(new Setting[0]));

        m.group(t("group.tools"), Setting.action("pick_tools", t("setting.pick_tools"),
                toolsNow(), t("setting.pick_tools.button"), VeinminerSettings::openToolPicker));

        final List<Setting> ores = new ArrayList<>();
        for (final String g : oreNames(customSeen)) {
            final String lower = VeinminerScreen.label(g).toLowerCase(Locale.ROOT);
            ores.add(group(g, VeinminerScreen.label(g), I18n.get("veinminer.desc.ore", lower),
                    Previews.group(g)));
            groupNames.add(g);
        }
        m.group(t("group.ores"), ores.toArray(new Setting[0]));

        Previews.register(m, groupNames);
        m.diagnostics(() -> "Groups listed: " + groupNames.size());
        m.preset(t("preset.default"));
        // Preset values for max_blocks are step indices: 16 blocks is index 1, and step(128) below
        // is index 7.
        m.preset(t("preset.small"), "max_blocks", step(16));
        // Every earth group on, and a larger limit.
        m.preset(t("preset.everything"), "dirt", true, "sand", true, "gravel", true, "clay", true,
                "max_blocks", step(128));
        // No chain animation.
        m.preset(t("preset.instant"), "animation", false);
        Previews.registerPresets(m);
        return m;
    }
}
