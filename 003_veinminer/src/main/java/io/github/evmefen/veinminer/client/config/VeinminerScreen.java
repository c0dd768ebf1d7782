package io.github.evmefen.veinminer.client.config;

import io.github.evmefen.veinminer.client.VeinminerClient;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

/**
 * The settings screen, a plain {@link OptionsSubScreen}. Changes are saved once, when the screen closes.
 * On a multiplayer server a note says that the server's own settings apply.
 */
public final class VeinminerScreen extends OptionsSubScreen {

    /** The "most blocks" steps. */
    public static final int[] STEPS = {8, 16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024};

    /** Earth groups and their labels; these mine with any shovel. */
    private static final Map<String, String> EARTH =
            Map.of("dirt", "Dirt and grass", "sand", "Sand", "gravel", "Gravel", "clay", "Clay");

    /** The order the earth groups are shown in. */
    private static final List<String> EARTH_ORDER = List.of("dirt", "sand", "gravel", "clay");

    /** The built-in ore groups, shown first under the ore heading. */
    private static final List<String> ORES = List.of("coal", "iron", "copper", "gold", "redstone",
            "lapis", "diamond", "emerald", "quartz", "netherite_scrap");

    // `original` only detects that something changed, so one save covers any number of toggles.
    // `pending` is what both the controls and the save read.
    private Config.Values original;
    private Config.Values pending;
    /** Group names the integrated server reported. */
    private final Set<String> live = new TreeSet<>();
    /** The names currently on screen, so a late answer from the server adds only new ones. */
    private final Set<String> shown = new HashSet<>();
    /** Custom entries seen on this or an earlier screen; these are never repeated under the ore heading. */
    private final Set<String> customSeen = new HashSet<>();
    /** Set when the picker is opened; the screen that comes back from it saves instead of this one. */
    private boolean handedOver;

    public VeinminerScreen(final Screen parent) {
        // No values yet, so the private constructor reads the config itself and no picker rounds
        // are remembered.
        this(parent, null, null, Set.of());
    }

    /** Returning from the picker: keep the values already at hand instead of re-reading them. */
    private VeinminerScreen(final Screen parent, final Config.Values original, final Config.Values pending,
            final Set<String> customSeen) {
        super(parent, Minecraft.getInstance().options, Component.literal("Veinminer"));
        final Minecraft mc = Minecraft.getInstance();
        final IntegratedServer server = mc.getSingleplayerServer();
        if (pending == null) {
            // Without an integrated server, re-read the file first.
            if (server == null) {
                Config.load();
            }
            // Both fields start as the same instance, so removed() saves only after some control
            // has replaced pending.
            this.original = this.pending = Config.get();
        } else {
            this.original = original;
            this.pending = pending;
        }
        // Picker entries from earlier rounds, from the first open and from now all count. A block
        // removed in the picker therefore does not come back as a row under Ores.
        this.customSeen.addAll(customSeen);
        this.customSeen.addAll(this.original.customBlocks());
        this.customSeen.addAll(this.pending.customBlocks());
        if (server != null) {
            // Ask the integrated server for its group names on its own thread; the answer may add rows
            // after addOptions() has run, which is why the shown names are tracked one by one.
            try {
                // The name list is built on the server thread. thenAccept then passes it through
                // mc.execute, so addLive and the list it edits run only on the client thread.
                server.submit(() -> new ArrayList<>(Groups.sizes().keySet()))
                        .thenAccept(names -> mc.execute(() -> addLive(names)));
            } catch (final RuntimeException e) {
                VeinminerClient.LOG.warn("Veinminer: could not ask the server for its groups ({})", e.toString());
            }
        }
    }

    @Override
    protected void addOptions() {
        this.shown.clear();
        final Minecraft mc = Minecraft.getInstance();
        // This note shows only in a world with no integrated server. On the title screen level is
        // null, so the note is left out.
        if (mc.getSingleplayerServer() == null && mc.level != null) {
            Compat.header(this.list, "On a server, the server's own settings apply");
        }

        Compat.header(this.list, "Veining");
        final List<OptionInstance<?>> veining = new ArrayList<>();
        veining.add(
                bool("Sneak to vein",
                        "Veins only start while you sneak. Off: every block you mine starts one.",
                        this.pending.requireSneak(),
                        v -> this.pending = this.pending.requireSneak(v)));
        // The slider holds an index into STEPS, not a block count. A stored 100 shows as step 6
        // (96), and pending keeps 100 until the slider moves.
        veining.add(new OptionInstance<>(
                "Most blocks",
                tip("The most blocks one vein mines, the one you struck included."),
                (caption, value) -> Component.literal("Most blocks: " + STEPS[value]),
                new OptionInstance.IntRange(0, STEPS.length - 1),
                step(this.pending.maxBlocks()),
                value -> this.pending = this.pending.maxBlocks(STEPS[value])));
        veining.add(
                bool("Corners count",
                        "Veins also run through blocks that only touch at an edge or corner.",
                        this.pending.diagonal(),
                        v -> this.pending = this.pending.diagonal(v)));
        veining.add(
                bool("Tool wear",
                        "Every extra block wears your tool. A vein never breaks it. Off: veins are free.",
                        this.pending.durability(),
                        v -> this.pending = this.pending.durability(v)));
        veining.add(
                bool("Chain animation",
                        "The vein pops block by block. Off: it all breaks at once.",
                        this.pending.animation(),
                        v -> this.pending = this.pending.animation(v)));
        // `drops` is an int underneath; here it is shown as a boolean: 1 at your feet, 0 in front.
        veining.add(new OptionInstance<>(
                "Loot lands",
                tip("In front: the loot drops where the ore was. At your feet: all of it drops by you."),
                (caption, value) -> Component.literal("Loot lands: " + (value ? "At your feet" : "In front")),
                OptionInstance.BOOLEAN_VALUES,
                this.pending.drops() == 1,
                value -> this.pending = this.pending.drops(value ? 1 : 0)));
        veining.add(
                bool("Messages",
                        "A short message above the hotbar when a vein ends.",
                        this.pending.feedback(),
                        v -> this.pending = this.pending.feedback(v)));
        row(veining);

        Compat.header(this.list, "Dirt, sand, gravel, clay (any shovel)");
        final List<OptionInstance<?>> earth = new ArrayList<>();
        for (final String g : EARTH_ORDER) {
            earth.add(group(g));
        }
        row(earth);

        // One toggle per chosen block or tag; the button opens the picker.
        Compat.header(this.list, "Your blocks");
        // The hint stands in for the empty row, which is skipped below.
        if (this.pending.customBlocks().isEmpty()) {
            Compat.header(this.list, "Add any block, or a tag like #logs, and it veins too.");
        }
        final List<OptionInstance<?>> mine = new ArrayList<>();
        for (final String entry : this.pending.customBlocks()) {
            mine.add(custom(entry));
        }
        if (!mine.isEmpty()) {
            row(mine);
        }
        Compat.button(this.list,
                Button.builder(Component.literal("Add or remove blocks..."), b -> this.openPicker())
                        .tooltip(Tooltip.create(Component.literal("Pick any block, or a block tag, to mine as a vein.")))
                        .width(310)
                        .build());

        Compat.header(this.list, "Ores");
        final List<OptionInstance<?>> ores = new ArrayList<>();
        for (final String g : oreNames()) {
            ores.add(group(g));
        }
        row(ores);
    }

    /** Pack toggles side by side. */
    private void row(final List<OptionInstance<?>> options) {
        this.list.addSmall(options.toArray(new OptionInstance[0]));
    }

    /** One custom block or tag as a toggle. */
    private OptionInstance<Boolean> custom(final String entry) {
        // Recorded so that addLive does not add this entry a second time.
        this.shown.add(entry);
        final String label = BlockIndex.label(entry);
        // A leading "#" marks a tag.
        final String tooltip = entry.startsWith("#")
                ? "Mine connected blocks of this tag at once with the right tool."
                : "Mine a whole patch of " + label.toLowerCase(Locale.ROOT) + " at once with the right tool.";
        return bool(label, tooltip, this.pending.groupOn(entry), v -> this.pending = this.pending.group(entry, v));
    }

    /** Hands off to the block picker with the current list; its result must come back through withBlocks. */
    private void openPicker() {
        // Opening the picker removes this screen. The flag keeps removed() from saving, because
        // the screen built by withBlocks carries the same original and saves when it closes.
        this.handedOver = true;
        Compat.setScreen(this.minecraft, new BlockPickerScreen(this, this.pending.customBlocks(), picked ->
                Compat.setScreen(this.minecraft, withBlocks(picked))));
    }

    /**
     * The custom blocks changed: a fresh screen with the new list, the groups of removed entries dropped,
     * and the original values carried over so the change is still saved when that screen closes.
     */
    Screen withBlocks(final List<String> entries) {
        // For example, if the list goes from [a, b] to [b], then "a" leaves groups and "b" keeps
        // its switch.
        Config.Values next = this.pending.customBlocks(entries);
        // A group that leaves the list does not keep its switch for when the block comes back.
        final Map<String, Boolean> groups = new HashMap<>(next.groups());
        for (final String gone : this.pending.customBlocks()) {
            if (!entries.contains(gone)) {
                groups.remove(gone);
            }
        }
        // Rebuilt through the full constructor to put the trimmed groups map in. Every other field
        // is taken unchanged from next.
        next = new Config.Values(next.maxBlocks(), next.requireSneak(), next.drops(), next.durability(),
                next.diagonal(), next.animation(), next.feedback(), next.visitCap(),
                Map.copyOf(groups), next.customBlocks(), next.customTools());
        // The new screen gets lastScreen, not this, so closing it returns to the first parent.
        return new VeinminerScreen(this.lastScreen, this.original, next, this.customSeen);
    }

    private OptionInstance<Boolean> group(final String name) {
        this.shown.add(name);
        final String label = label(name);
        final String lower = label.toLowerCase(Locale.ROOT);
        // Earth groups mention any shovel, and every other group gets the ore wording.
        final String tooltip = EARTH.containsKey(name)
                ? "Mine a whole patch of " + lower + " at once with any shovel."
                : "Mine the whole vein of " + lower + " at once.";
        return bool(label, tooltip, this.pending.groupOn(name), v -> this.pending = this.pending.group(name, v));
    }

    /** Runs when the server answers; adds the groups not yet on screen. */
    private void addLive(final List<String> names) {
        this.live.addAll(names);
        if (this.list == null) {
            return; // not built yet; addOptions will pick up the names
        }
        final List<OptionInstance<?>> more = new ArrayList<>();
        // Names already shown are skipped, so the new row goes below everything already listed.
        for (final String g : oreNames()) {
            if (!this.shown.contains(g)) {
                more.add(group(g));
            }
        }
        if (!more.isEmpty()) {
            row(more);
        }
    }

    /**
     * The ore names, built in one place so the first build and the late fill agree: the built-in ores,
     * then every other known group that is not shown elsewhere.
     */
    private List<String> oreNames() {
        // For example, with customSeen holding "minecraft:oak_log", a group "oak_log" is dropped
        // here, as is every "#" tag.
        final Set<String> extra = new TreeSet<>(this.pending.groups().keySet());
        extra.addAll(this.live);
        extra.removeAll(ORES);
        extra.removeAll(EARTH.keySet());
        // A custom block is also a group name, but it already has its own box. Bare and namespaced
        // spellings both count.
        extra.removeAll(this.customSeen);
        extra.removeIf(n -> n.startsWith("#") || this.customSeen.contains("minecraft:" + n));
        // The built-in ores always lead in their fixed order, and the rest follow in TreeSet
        // order.
        final List<String> all = new ArrayList<>(ORES);
        all.addAll(extra);
        return all;
    }

    /** A readable name for a group. */
    static String label(final String group) {
        // Examples: "netherite_scrap" gives "Ancient debris", and "minecraft:oak_log" gives "Oak
        // Log (minecraft)".
        final String known = EARTH.get(group);
        if (known != null) {
            return known;
        }
        return switch (group) {
            case "coal", "iron", "copper", "gold", "redstone", "lapis", "diamond", "emerald" ->
                    pretty(group) + " ore";
            case "quartz" -> "Nether quartz ore";
            case "netherite_scrap" -> "Ancient debris";
            default -> {
                final int colon = group.indexOf(':');
                // a namespaced entry shows its namespace after the name
                yield colon < 0
                        ? pretty(group)
                        : pretty(group.substring(colon + 1)) + " (" + group.substring(0, colon) + ")";
            }
        };
    }

    /**
     * This splits on underscores, skips empty pieces and upper-cases only the first letter of each
     * piece. So "raw__iron" gives "Raw Iron", and an empty path gives "".
     */
    static String pretty(final String path) {
        final StringBuilder out = new StringBuilder();
        for (final String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** The index of the step nearest a value. */
    private static int step(final int blocks) {
        // The strict comparison keeps the lower step on a tie. 20 sits 4 from both 16 and 24, so
        // it maps to index 1 (16). Anything above 1024 maps to the last index, and anything below
        // 8 maps to 0.
        int best = 0;
        for (int i = 1; i < STEPS.length; i++) {
            if (Math.abs(STEPS[i] - blocks) < Math.abs(STEPS[best] - blocks)) {
                best = i;
            }
        }
        return best;
    }

    private static OptionInstance<Boolean> bool(
            final String name,
            final String tooltip,
            final boolean value,
            final Compat.Listener<Boolean> set) {
        return OptionInstance.createBoolean(name, tip(tooltip), value, set);
    }

    /** A fixed tooltip. */
    private static <T> OptionInstance.TooltipSupplier<T> tip(final String text) {
        // The same tooltip component is used for every value of the option.
        return OptionInstance.cachedConstantTooltip(Component.literal(text));
    }

    /** The options list, for code outside this screen. */
    public OptionsList options() {
        // This is null until the screen has been initialised.
        return this.list;
    }

    @Override
    public void removed() {
        // Save once on leaving, unless the picker took over; the screen it returns to saves instead.
        if (!this.handedOver && !this.pending.equals(this.original)) {
            // original is updated before the save, so a later call to removed() with no new change
            // does not save again.
            final Config.Values next = this.pending;
            this.original = next;
            save(Minecraft.getInstance(), next);
        }
        super.removed();
    }

    /** Save, and tell the player if it failed. */
    private static void save(final Minecraft mc, final Config.Values next) {
        // Config.save returns null on success and an error message on failure.
        final Runnable job = () -> {
            final String error = Config.save(next);
            if (error != null) {
                VeinminerClient.LOG.warn("Veinminer: settings not saved ({})", error);
                // The job may run on the server thread, so the notice is passed back to the client
                // thread.
                mc.execute(() -> Compat.notice(mc, Component.literal("Veinminer: settings not saved"),
                        Component.literal(error)));
            }
        };
        // With an integrated server the save runs on its thread.
        final IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            server.execute(job);
        } else {
            job.run();
        }
    }
}
