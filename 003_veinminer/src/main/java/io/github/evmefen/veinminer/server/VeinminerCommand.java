package io.github.evmefen.veinminer.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * The /veinminer command tree. Toggling and reading the status are open to all;
 * changing the config is gated behind a permission level check.
 */
public final class VeinminerCommand {

    /**
     * Only static members; never instantiated.
     */
    private VeinminerCommand() {
    }

    /**
     * The bare command, status and toggle are open to everyone. Every other branch carries the
     * same requires check.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("veinminer")
                // Toggle for the player running it.
                .executes(context -> VeinminerCommand.toggle(context.getSource()))
                .then(class_2170.method_9247("status")
                        .executes(context -> VeinminerCommand.status(context.getSource())))
                .then(class_2170.method_9247("reload")
                        .requires(class_2170.method_71774(class_2170.field_31839))
                        .executes(context -> {
                            // Broken is read after load, so the reply reflects this reload
                            // attempt.
                            Config.load();
                            context.getSource().method_9226(() -> class_2561.method_43470(
                                    Config.broken() ? "Veinminer config unreadable, keeping the current values"
                                                    : "Veinminer config reloaded"), true);
                            return 1;
                        }))
                .then(VeinminerCommand.add())
                .then(VeinminerCommand.remove())
                .then(VeinminerCommand.tool())
                .then(VeinminerCommand.set())
                .then(VeinminerCommand.tune()));
    }

    /** /veinminer set key value: changes one config value. */
    private static LiteralArgumentBuilder<class_2168> set() {
        return class_2170.method_9247("set")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("key", StringArgumentType.string())
                        .suggests((context, builder) -> class_2172.method_9265(Config.KEYS, builder))
                        .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                                .executes(context -> {
                                    String key = StringArgumentType.getString(context, "key");
                                    // Value is greedy, so it may hold spaces. The reply echoes it
                                    // trimmed, while Config.set gets the raw text.
                                    String value = StringArgumentType.getString(context, "value");
                                    String err = Config.set(key, value);
                                    // A non-null string from Config.set is the error shown to the
                                    // user; 0 reports failure to the dispatcher.
                                    if (err != null) {
                                        context.getSource().method_9213(class_2561.method_43470(err));
                                        return 0;
                                    }
                                    context.getSource().method_9226(() -> class_2561.method_43470(
                                            "Veinminer: " + key + " = " + value.trim()), true);
                                    return 1;
                                })));
    }

    private static LiteralArgumentBuilder<class_2168> add() {
        return class_2170.method_9247("add")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .executes(context -> VeinminerCommand.addLooked(context.getSource()))
                .then(class_2170.method_9244("entry", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            List<String> all = new ArrayList<>();
                            // Suggestions are rebuilt on every request from the full block
                            // registry plus tag names.
                            for (class_2960 id : class_7923.field_41175.method_10235()) {
                                all.add(id.toString());
                            }
                            all.addAll(Groups.tagNames());
                            return class_2172.method_9265(all, builder);
                        })
                        .executes(context -> VeinminerCommand.addEntry(context.getSource(),
                                StringArgumentType.getString(context, "entry"))));
    }

    private static LiteralArgumentBuilder<class_2168> remove() {
        return class_2170.method_9247("remove")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("entry", StringArgumentType.greedyString())
                        .suggests((context, builder) ->
                                class_2172.method_9265(Config.get().customBlocks(), builder))
                        .executes(context -> VeinminerCommand.removeEntry(context.getSource(),
                                StringArgumentType.getString(context, "entry"))));
    }

    /** /veinminer add with nothing typed: the block under the player's crosshair. */
    private static int addLooked(class_2168 src) {
        // Null when the command does not come from a player; the crosshair needs one.
        class_3222 player = src.method_44023();
        if (player == null) {
            src.method_9213(class_2561.method_43470(
                    "Only a player can add the block they look at; name a block or #tag instead"));
            return 0;
        }
        // A miss and a hit that is not a block both end in the same error. The 5.0 distance
        // matches the "within reach" wording.
        if (!(player.method_5745(5.0D, 1.0F, false) instanceof class_3965 hit)
                || hit.method_17783() != class_239.class_240.field_1332) {
            src.method_9213(class_2561.method_43470(
                    "Look at a block within reach, or name a block or #tag"));
            return 0;
        }
        class_2338 pos = hit.method_17777();
        class_2248 block = src.method_9225().method_8320(pos).method_26204();
        // The looked-at block goes through addEntry as a plain id, so it gets the same normalize,
        // resolve and duplicate rules as typed input.
        return VeinminerCommand.addEntry(src, class_7923.field_41175.method_10221(block).toString());
    }

    /** Appends one entry (a concrete block id or a #tag) to the custom block list. */
    private static int addEntry(class_2168 src, String entry) {
        String norm = Groups.normalize(entry);
        if (norm == null) {
            src.method_9213(class_2561.method_43470(
                    "\"" + entry.trim() + "\" is not a block id or #tag"));
            return 0;
        }
        // Resolve reports two failures apart. Null means no such block or tag exists; an empty
        // list means it exists but nothing in it can be veined. Null must be tested before
        // isEmpty.
        List<class_2248> blocks = Groups.resolve(norm);
        if (blocks == null) {
            src.method_9213(class_2561.method_43470(
                    "No block or tag " + norm + " is installed"));
            return 0;
        }
        if (blocks.isEmpty()) {
            src.method_9213(class_2561.method_43470(
                    norm + " has no block a vein can mine (air and fluids never do)"));
            return 0;
        }
        // The edit goes into a copy. The live values change only through Config.save, so an error
        // return leaves the list as it was.
        List<String> list = new ArrayList<>(Config.get().customBlocks());
        // The duplicate test compares the normalized form with the stored strings. It catches
        // entries added through this method, since they are always stored normalized.
        if (list.contains(norm)) {
            src.method_9213(class_2561.method_43470(norm + " is already on your list"));
            return 0;
        }
        list.add(norm);
        String err = Config.save(Config.get().customBlocks(list));
        if (err != null) {
            src.method_9213(class_2561.method_43470(err));
            return 0;
        }
        // Picks singular or plural from the number of resolved blocks, e.g. 1 gives "1 block" and
        // 3 gives "3 blocks".
        src.method_9226(() -> class_2561.method_43470("Veinminer: added " + norm
                + " (" + blocks.size() + (blocks.size() == 1 ? " block)" : " blocks)")), true);
        return 1;
    }

    /** Removes one entry from the custom block list, matching by normalized form. */
    private static int removeEntry(class_2168 src, String entry) {
        List<String> list = new ArrayList<>(Config.get().customBlocks());
        // An exact match on the trimmed text wins first, so an entry stored in a non-normalized
        // form can still be removed by typing it as it appears in the list.
        String found = list.contains(entry.trim()) ? entry.trim() : null;
        if (found == null) {
            String norm = Groups.normalize(entry);
            // When the input does not normalize, only the exact match above can succeed.
            if (norm != null) {
                // The loop has no break, so if several stored entries normalize to the same form,
                // the last one wins. Only that one is removed per call; the others stay.
                for (String e : list) {
                    if (norm.equals(Groups.normalize(e))) {
                        found = e;
                    }
                }
            }
        }
        if (found == null) {
            src.method_9213(class_2561.method_43470(entry.trim() + " is not on the list"));
            return 0;
        }
        list.remove(found);
        String err = Config.save(Config.get().customBlocks(list));
        if (err != null) {
            src.method_9213(class_2561.method_43470(err));
            return 0;
        }
        // The reply lambda needs an effectively final copy because found is reassigned above.
        String removed = found;
        src.method_9226(() -> class_2561.method_43470("Veinminer: removed " + removed), true);
        return 1;
    }

    private static LiteralArgumentBuilder<class_2168> tool() {
        return class_2170.method_9247("tool")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9247("add")
                        .executes(context -> VeinminerCommand.addHeld(context.getSource()))
                        .then(class_2170.method_9244("entry", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    List<String> all = new ArrayList<>();
                                    for (class_2960 id : class_7923.field_41178.method_10235()) {
                                        all.add(id.toString());
                                    }
                                    all.addAll(Tools.tagNames());
                                    return class_2172.method_9265(all, builder);
                                })
                                .executes(context -> VeinminerCommand.addTool(context.getSource(),
                                        StringArgumentType.getString(context, "entry")))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("entry", StringArgumentType.greedyString())
                                .suggests((context, builder) ->
                                        class_2172.method_9265(Config.get().customTools(), builder))
                                .executes(context -> VeinminerCommand.removeTool(context.getSource(),
                                        StringArgumentType.getString(context, "entry")))));
    }

    /** /veinminer tool add with nothing typed: the player's held item type. */
    private static int addHeld(class_2168 src) {
        class_3222 player = src.method_44023();
        if (player == null) {
            src.method_9213(class_2561.method_43470(
                    "Only a player can add the item they hold; name an item or #tag instead"));
            return 0;
        }
        class_1799 held = player.method_6047();
        if (held.method_7960()) {
            src.method_9213(class_2561.method_43470(
                    "Hold the tool in your main hand, or name an item or #tag"));
            return 0;
        }
        // The held item goes through addTool as a plain id, so it gets the same checks as typed
        // input.
        return VeinminerCommand.addTool(src, class_7923.field_41178.method_10221(held.method_7909()).toString());
    }

    /** Appends one entry (an item id or a #tag) to the custom tool list. */
    private static int addTool(class_2168 src, String entry) {
        String norm = Tools.normalize(entry);
        if (norm == null) {
            src.method_9213(class_2561.method_43470(
                    "\"" + entry.trim() + "\" is not an item id or #tag"));
            return 0;
        }
        // Unlike blocks, tools are only checked for existence; there is no empty-tag check.
        if (!Tools.exists(norm)) {
            src.method_9213(class_2561.method_43470("No item or tag " + norm + " is installed"));
            return 0;
        }
        List<String> list = new ArrayList<>(Config.get().customTools());
        if (list.contains(norm)) {
            src.method_9213(class_2561.method_43470(norm + " is already on your tool list"));
            return 0;
        }
        list.add(norm);
        String err = Config.save(Config.get().customTools(list));
        if (err != null) {
            src.method_9213(class_2561.method_43470(err));
            return 0;
        }
        src.method_9226(() -> class_2561.method_43470("Veinminer: " + norm
                + " now starts veins"), true);
        return 1;
    }

    /** Removes one entry from the custom tool list, matching by normalized form. */
    private static int removeTool(class_2168 src, String entry) {
        // Same two-step match as removeEntry: exact trimmed text first, then normalized form, with
        // the last normalized match winning.
        List<String> list = new ArrayList<>(Config.get().customTools());
        String found = list.contains(entry.trim()) ? entry.trim() : null;
        if (found == null) {
            String norm = Tools.normalize(entry);
            if (norm != null) {
                for (String e : list) {
                    if (norm.equals(Tools.normalize(e))) {
                        found = e;
                    }
                }
            }
        }
        if (found == null) {
            src.method_9213(class_2561.method_43470(entry.trim() + " is not on the tool list"));
            return 0;
        }
        list.remove(found);
        String err = Config.save(Config.get().customTools(list));
        if (err != null) {
            src.method_9213(class_2561.method_43470(err));
            return 0;
        }
        // Effectively final copy for the reply lambda.
        String removed = found;
        src.method_9226(() -> class_2561.method_43470("Veinminer: " + removed
                + " no longer starts veins"), true);
        return 1;
    }

    /** /veinminer tune: shows the tuning values, or sets one of them. */
    private static LiteralArgumentBuilder<class_2168> tune() {
        // Without arguments this only shows the values, so the reply passes false, as the other
        // read-only replies do. Changes pass true.
        LiteralArgumentBuilder<class_2168> tune = class_2170.method_9247("tune")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470(
                            "Veinminer tune: " + Tune.describe()), false);
                    return 1;
                });
        // Each pass captures its own name, so each literal sets its own value. Any double is
        // accepted here; range handling is left to Tune.set.
        for (String name : new String[]{"delay_k", "arc", "squash"}) {
            tune.then(class_2170.method_9247(name)
                    .then(class_2170.method_9244("value", DoubleArgumentType.doubleArg())
                            .executes(context -> {
                                Tune.set(name, DoubleArgumentType.getDouble(context, "value"));
                                context.getSource().method_9226(() -> class_2561.method_43470(
                                        "Veinminer tune: " + Tune.describe()), true);
                                return 1;
                            })));
        }
        return tune;
    }

    private static int toggle(class_2168 src) {
        class_3222 player = src.method_44023();
        if (player == null) {
            src.method_9213(class_2561.method_43470("Only a player can toggle veining"));
            return 0;
        }
        // Players.toggle returns the new state, which is reported only to this player.
        boolean on = Players.toggle(player);
        src.method_9226(() -> class_2561.method_43470(
                "Veinminer " + (on ? "on" : "off") + " for you"), false);
        return 1;
    }

    private static int status(class_2168 src) {
        Config.Values values = Config.get();
        src.method_9226(() -> class_2561.method_43470(
                "max_blocks " + values.maxBlocks()
                        + ", require_sneak " + values.requireSneak()
                        + ", drops " + values.drops()
                        + ", durability " + values.durability()
                        + ", diagonal " + values.diagonal()
                        + ", animation " + values.animation()
                        + ", visit_cap " + values.visitCap()
                        + ", chains running " + Chain.count()), false);
        src.method_9226(() -> class_2561.method_43470(Groups.report()), false);
        // Groups switched off in the config.
        String off = String.join(", ", Groups.sizes().keySet().stream()
                .filter(group -> !values.groupOn(group)).toList());
        src.method_9226(() -> class_2561.method_43470(
                "groups off: " + (off.isEmpty() ? "none" : off)), false);
        List<String> mine = new ArrayList<>();
        for (String entry : values.customBlocks()) {
            // Unresolvable entries stay listed but are marked, so they can still be removed by
            // name. Entries that resolve to an empty list are not marked.
            mine.add(Groups.resolve(entry) == null ? entry + " (not installed, skipped)" : entry);
        }
        src.method_9226(() -> class_2561.method_43470(
                "custom blocks: " + (mine.isEmpty() ? "none" : String.join(", ", mine))), false);
        List<String> tools = new ArrayList<>();
        for (String entry : values.customTools()) {
            // Tools use the Tools.unknown() set rather than resolving each entry.
            tools.add(Tools.unknown().contains(entry) ? entry + " (not installed, skipped)" : entry);
        }
        src.method_9226(() -> class_2561.method_43470(
                "custom tools: " + (tools.isEmpty() ? "none" : String.join(", ", tools))), false);
        return 1;
    }
}
