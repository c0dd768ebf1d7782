/*
 * Builds the /veinminer Brigadier command tree and sends each subcommand to a static handler that
 * reads or rewrites the shared Config. Handlers that need a player (toggle, adding the looked-at
 * block, adding the held item) fetch the ServerPlayer and fail with a message when the source has
 * none. Edits to the custom block and tool lists copy the current list from Config.get(), change
 * the copy, and hand it to Config.save, which returns an error string or null. Every handler
 * returns 1 on success and 0 on failure, and Brigadier reports that number as the command result.
 */
package io.github.evmefen.veinminer.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The /veinminer command tree. Toggling and reading the status are open to all;
 * changing the config is gated behind a permission level check.
 */
public final class VeinminerCommand {

    /**
     * Never instantiated; every member is static.
     */
    private VeinminerCommand() {
    }

    /**
     * One root literal: bare /veinminer toggles for the caller and status has no requirement,
     * while reload, add, remove, tool, set and tune each carry the LEVEL_GAMEMASTERS requirement,
     * so Brigadier neither suggests nor runs them for sources below that level.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("veinminer")
                // Toggle for the player running it.
                .executes(context -> VeinminerCommand.toggle(context.getSource()))
                .then(Commands.literal("status")
                        .executes(context -> VeinminerCommand.status(context.getSource())))
                .then(Commands.literal("reload")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> {
                            // Config.broken() is read after load, so the reply reflects this
                            // reload; the true flag also logs the message to other operators, and
                            // 1 is returned in both cases.
                            Config.load();
                            context.getSource().sendSuccess(() -> Component.literal(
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
    private static LiteralArgumentBuilder<CommandSourceStack> set() {
        // The key parses as one word or a quoted string, and the value as everything after it,
        // spaces included; the suggestions come from Config.KEYS, but any key parses and
        // Config.set decides whether it is valid.
        return Commands.literal("set")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("key", StringArgumentType.string())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(Config.KEYS, builder))
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .executes(context -> {
                                    String key = StringArgumentType.getString(context, "key");
                                    String value = StringArgumentType.getString(context, "value");
                                    // Config.set returns null when the change was applied,
                                    // otherwise a message that goes back to the sender with result
                                    // 0; the echo trims the value, so a value typed as " 64 " is
                                    // reported as 64.
                                    String err = Config.set(key, value);
                                    if (err != null) {
                                        context.getSource().sendFailure(Component.literal(err));
                                        return 0;
                                    }
                                    context.getSource().sendSuccess(() -> Component.literal(
                                            "Veinminer: " + key + " = " + value.trim()), true);
                                    return 1;
                                })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> add() {
        // Two forms: with no argument the block under the crosshair is added, otherwise the rest
        // of the line is taken as one entry.
        return Commands.literal("add")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> VeinminerCommand.addLooked(context.getSource()))
                .then(Commands.argument("entry", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            // Rebuilt on every suggestion request from the whole block registry
                            // plus the tag names Groups supplies.
                            List<String> all = new ArrayList<>();
                            for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
                                all.add(id.toString());
                            }
                            all.addAll(Groups.tagNames());
                            return SharedSuggestionProvider.suggest(all, builder);
                        })
                        .executes(context -> VeinminerCommand.addEntry(context.getSource(),
                                StringArgumentType.getString(context, "entry"))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> remove() {
        // Suggests only entries already stored, and has no form without an argument, so a bare
        // remove does not parse.
        return Commands.literal("remove")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entry", StringArgumentType.greedyString())
                        .suggests((context, builder) ->
                                SharedSuggestionProvider.suggest(Config.get().customBlocks(), builder))
                        .executes(context -> VeinminerCommand.removeEntry(context.getSource(),
                                StringArgumentType.getString(context, "entry"))));
    }

    /** /veinminer add with nothing typed: the block under the player's crosshair. */
    private static int addLooked(CommandSourceStack src) {
        ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal(
                    "Only a player can add the block they look at; name a block or #tag instead"));
            return 0;
        }
        // A ray that hits nothing still comes back as a BlockHitResult of type MISS, so the type
        // check is what rejects empty air; the ray reaches 5 blocks, uses partial tick 1.0 and
        // ignores fluids.
        if (!(player.pick(5.0D, 1.0F, false) instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            src.sendFailure(Component.literal(
                    "Look at a block within reach, or name a block or #tag"));
            return 0;
        }
        BlockPos pos = hit.getBlockPos();
        Block block = src.getLevel().getBlockState(pos).getBlock();
        // The block is turned into its registry id and goes through addEntry, so it gets the same
        // validation and duplicate check as a typed entry.
        return VeinminerCommand.addEntry(src, BuiltInRegistries.BLOCK.getKey(block).toString());
    }

    /** Appends one entry (a concrete block id or a #tag) to the custom block list. */
    private static int addEntry(CommandSourceStack src, String entry) {
        // Three checks, each with its own message: normalize returns null for text that is neither
        // a block id nor a #tag, resolve returns null when nothing by that name is installed, and
        // an empty result means the name resolves only to blocks a vein cannot mine.
        String norm = Groups.normalize(entry);
        if (norm == null) {
            src.sendFailure(Component.literal(
                    "\"" + entry.trim() + "\" is not a block id or #tag"));
            return 0;
        }
        List<Block> blocks = Groups.resolve(norm);
        if (blocks == null) {
            src.sendFailure(Component.literal(
                    "No block or tag " + norm + " is installed"));
            return 0;
        }
        if (blocks.isEmpty()) {
            src.sendFailure(Component.literal(
                    norm + " has no block a vein can mine (air and fluids never do)"));
            return 0;
        }
        // The normalized form is what gets stored and compared, so an entry typed in another
        // spelling that normalizes the same way counts as a duplicate.
        List<String> list = new ArrayList<>(Config.get().customBlocks());
        if (list.contains(norm)) {
            src.sendFailure(Component.literal(norm + " is already on your list"));
            return 0;
        }
        list.add(norm);
        // Config.save receives the values with the extended list via customBlocks(list) and
        // returns an error string or null.
        String err = Config.save(Config.get().customBlocks(list));
        if (err != null) {
            src.sendFailure(Component.literal(err));
            return 0;
        }
        // The count picks the noun: a tag resolving to 3 blocks reports "(3 blocks)", and a single
        // id reports "(1 block)".
        src.sendSuccess(() -> Component.literal("Veinminer: added " + norm
                + " (" + blocks.size() + (blocks.size() == 1 ? " block)" : " blocks)")), true);
        return 1;
    }

    /** Removes one entry from the custom block list, matching by normalized form. */
    private static int removeEntry(CommandSourceStack src, String entry) {
        // An exact match on the trimmed text is tried first; only if that fails are stored entries
        // compared by normalized form, so an entry can be removed when typed differently from how
        // it was stored.
        List<String> list = new ArrayList<>(Config.get().customBlocks());
        String found = list.contains(entry.trim()) ? entry.trim() : null;
        if (found == null) {
            String norm = Groups.normalize(entry);
            if (norm != null) {
                // When several stored entries normalize to the same form, the loop keeps the last
                // one, and only that one is removed.
                for (String e : list) {
                    if (norm.equals(Groups.normalize(e))) {
                        found = e;
                    }
                }
            }
        }
        if (found == null) {
            src.sendFailure(Component.literal(entry.trim() + " is not on the list"));
            return 0;
        }
        // list.remove(String) removes the first element equal to found, so one entry leaves the
        // list per call.
        list.remove(found);
        String err = Config.save(Config.get().customBlocks(list));
        if (err != null) {
            src.sendFailure(Component.literal(err));
            return 0;
        }
        // found is reassigned above, so the lambda captures this copy instead.
        String removed = found;
        src.sendSuccess(() -> Component.literal("Veinminer: removed " + removed), true);
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tool() {
        // Mirrors add and remove for items; the permission check on the tool node covers both
        // children.
        return Commands.literal("tool")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("add")
                        .executes(context -> VeinminerCommand.addHeld(context.getSource()))
                        .then(Commands.argument("entry", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    List<String> all = new ArrayList<>();
                                    for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
                                        all.add(id.toString());
                                    }
                                    all.addAll(Tools.tagNames());
                                    return SharedSuggestionProvider.suggest(all, builder);
                                })
                                .executes(context -> VeinminerCommand.addTool(context.getSource(),
                                        StringArgumentType.getString(context, "entry")))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("entry", StringArgumentType.greedyString())
                                .suggests((context, builder) ->
                                        SharedSuggestionProvider.suggest(Config.get().customTools(), builder))
                                .executes(context -> VeinminerCommand.removeTool(context.getSource(),
                                        StringArgumentType.getString(context, "entry")))));
    }

    /** /veinminer tool add with nothing typed: the player's held item type. */
    private static int addHeld(CommandSourceStack src) {
        ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal(
                    "Only a player can add the item they hold; name an item or #tag instead"));
            return 0;
        }
        // An empty main-hand stack means nothing is held, which has no useful item id to store.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            src.sendFailure(Component.literal(
                    "Hold the tool in your main hand, or name an item or #tag"));
            return 0;
        }
        // Routed through addTool so the held item gets the same checks as a typed id.
        return VeinminerCommand.addTool(src, BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
    }

    /** Appends one entry (an item id or a #tag) to the custom tool list. */
    private static int addTool(CommandSourceStack src, String entry) {
        // Like addEntry, but validity rests only on Tools.exists; there is no check for an empty
        // resolution here.
        String norm = Tools.normalize(entry);
        if (norm == null) {
            src.sendFailure(Component.literal(
                    "\"" + entry.trim() + "\" is not an item id or #tag"));
            return 0;
        }
        if (!Tools.exists(norm)) {
            src.sendFailure(Component.literal("No item or tag " + norm + " is installed"));
            return 0;
        }
        // Duplicates are compared in normalized form, which is also the form stored.
        List<String> list = new ArrayList<>(Config.get().customTools());
        if (list.contains(norm)) {
            src.sendFailure(Component.literal(norm + " is already on your tool list"));
            return 0;
        }
        list.add(norm);
        String err = Config.save(Config.get().customTools(list));
        if (err != null) {
            src.sendFailure(Component.literal(err));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Veinminer: " + norm
                + " now starts veins"), true);
        return 1;
    }

    /** Removes one entry from the custom tool list, matching by normalized form. */
    private static int removeTool(CommandSourceStack src, String entry) {
        // Same two-step lookup as removeEntry: exact trimmed text first, then normalized form,
        // keeping the last match.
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
            src.sendFailure(Component.literal(entry.trim() + " is not on the tool list"));
            return 0;
        }
        list.remove(found);
        String err = Config.save(Config.get().customTools(list));
        if (err != null) {
            src.sendFailure(Component.literal(err));
            return 0;
        }
        String removed = found;
        src.sendSuccess(() -> Component.literal("Veinminer: " + removed
                + " no longer starts veins"), true);
        return 1;
    }

    /** /veinminer tune: shows the tuning values, or sets one of them. */
    private static LiteralArgumentBuilder<CommandSourceStack> tune() {
        // Bare tune only shows the values, with logging off; setting one is logged to operators.
        LiteralArgumentBuilder<CommandSourceStack> tune = Commands.literal("tune")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(
                            "Veinminer tune: " + Tune.describe()), false);
                    return 1;
                });
        // Each name gets its own literal with a double argument; the loop variable is a fresh
        // effectively final variable per pass, so each handler passes its own name to Tune.set.
        for (String name : new String[]{"delay_k", "arc", "squash"}) {
            tune.then(Commands.literal(name)
                    .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                            .executes(context -> {
                                // doubleArg() has no bounds, so any double parses, including
                                // negatives; any range limits are up to Tune.set.
                                Tune.set(name, DoubleArgumentType.getDouble(context, "value"));
                                context.getSource().sendSuccess(() -> Component.literal(
                                        "Veinminer tune: " + Tune.describe()), true);
                                return 1;
                            })));
        }
        return tune;
    }

    /**
     * Players.toggle returns the new state, which decides between "on" and "off"; the reply goes
     * to the caller alone.
     */
    private static int toggle(CommandSourceStack src) {
        ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("Only a player can toggle veining"));
            return 0;
        }
        boolean on = Players.toggle(player);
        src.sendSuccess(() -> Component.literal(
                "Veinminer " + (on ? "on" : "off") + " for you"), false);
        return 1;
    }

    private static int status(CommandSourceStack src) {
        // Read once, so every line below reports the same snapshot even if the config changes
        // while the lambdas run.
        Config.Values values = Config.get();
        src.sendSuccess(() -> Component.literal(
                "max_blocks " + values.maxBlocks()
                        + ", require_sneak " + values.requireSneak()
                        + ", drops " + values.drops()
                        + ", durability " + values.durability()
                        + ", diagonal " + values.diagonal()
                        + ", animation " + values.animation()
                        + ", visit_cap " + values.visitCap()
                        + ", chains running " + Chain.count()), false);
        src.sendSuccess(() -> Component.literal(Groups.report()), false);
        // Groups switched off in the config.
        String off = String.join(", ", Groups.sizes().keySet().stream()
                .filter(group -> !values.groupOn(group)).toList());
        // The joined names are empty when no group is switched off, which prints as "none".
        src.sendSuccess(() -> Component.literal(
                "groups off: " + (off.isEmpty() ? "none" : off)), false);
        // An entry is flagged only when resolve returns null; an entry that resolves to no minable
        // blocks is listed plainly.
        List<String> mine = new ArrayList<>();
        for (String entry : values.customBlocks()) {
            mine.add(Groups.resolve(entry) == null ? entry + " (not installed, skipped)" : entry);
        }
        src.sendSuccess(() -> Component.literal(
                "custom blocks: " + (mine.isEmpty() ? "none" : String.join(", ", mine))), false);
        List<String> tools = new ArrayList<>();
        for (String entry : values.customTools()) {
            // Tools use membership in Tools.unknown() instead of resolving each entry, so the flag
            // follows whatever that set holds.
            tools.add(Tools.unknown().contains(entry) ? entry + " (not installed, skipped)" : entry);
        }
        src.sendSuccess(() -> Component.literal(
                "custom tools: " + (tools.isEmpty() ? "none" : String.join(", ", tools))), false);
        return 1;
    }
}
