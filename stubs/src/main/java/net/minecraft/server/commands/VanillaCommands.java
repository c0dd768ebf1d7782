// Stand-in for the vanilla commands a user of this stand-in needs: stop, reload, op, deop,
// gamemode, give, setblock, fill, tick; and those the mod and data packs send: function,
// execute if function … run, return, title … actionbar, datapack, scoreboard, data … storage.
// Same names and arguments as in the game, fewer options.
package net.minecraft.server.commands;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;
import static net.minecraft.commands.arguments.TokenArgument.get;
import static net.minecraft.commands.arguments.TokenArgument.getInt;
import static net.minecraft.commands.arguments.TokenArgument.integer;
import static net.minecraft.commands.arguments.TokenArgument.token;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerFunctionManager;
import net.minecraft.server.functions.CommandFunction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

public final class VanillaCommands {
    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("stop").requires(Commands.hasPermission(Commands.LEVEL_OWNERS)).executes(ctx -> {
            say(ctx, "Stopping the server");
            ctx.getSource().getServer().halt();
            return 1;
        }));
        d.register(literal("reload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(ctx -> {
            say(ctx, "Reloading!");
            return ctx.getSource().getServer().reload() ? 1 : 0;
        }));
        registerData(d);
        // Takes one online player's exact name and never reports that the player already was an
        // operator; the game's /op takes game profiles, offline ones included, and fails when
        // nothing changed.
        d.register(literal("op").requires(Commands.hasPermission(3)).then(argument("player", token()).executes(ctx -> {
            ServerPlayer p = player(ctx);
            ctx.getSource().getServer().getPlayerList().op(p.nameAndId());
            say(ctx, "Made " + p.getScoreboardName() + " a server operator");
            return 1;
        })));
        // This stub never reports that the player was not an operator, which the game's /deop
        // treats as a failure.
        d.register(literal("deop").requires(Commands.hasPermission(3)).then(argument("player", token()).executes(ctx -> {
            ServerPlayer p = player(ctx);
            ctx.getSource().getServer().getPlayerList().deop(p.nameAndId());
            say(ctx, "Made " + p.getScoreboardName() + " no longer a server operator");
            return 1;
        })));
        // The player is required here and must be an online name; the game makes it optional,
        // defaulting to the source, and accepts selectors.
        d.register(literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("gamemode", token()).then(argument("player", token()).executes(ctx -> {
                    GameType type = GameType.byName(get(ctx, "gamemode"));
                    if (type == null) throw new CommandSyntaxException("Unknown game mode: " + get(ctx, "gamemode"));
                    ServerPlayer p = player(ctx);
                    p.setGameMode(type);
                    say(ctx, "Set " + p.getScoreboardName() + "'s game mode to " + type.getName());
                    return 1;
                }))));
        d.register(literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("player", token()).then(argument("item", token())
                        .executes(ctx -> give(ctx, 1))
                        .then(argument("count", integer()).executes(ctx -> give(ctx, getInt(ctx, "count")))))));
        // Takes absolute integers and a block ID with its default state only; the game also takes
        // relative coordinates, block states, NBT and the destroy, keep and replace modes.
        d.register(literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("x", integer()).then(argument("y", integer()).then(argument("z", integer())
                        .then(argument("block", token()).executes(ctx -> {
                            BlockPos pos = new BlockPos(getInt(ctx, "x"), getInt(ctx, "y"), getInt(ctx, "z"));
                            if (!ctx.getSource().getLevel().setBlock(pos, block(get(ctx, "block")), Block.UPDATE_ALL)) {
                                throw new CommandSyntaxException("Could not set the block");
                            }
                            say(ctx, "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                            return 1;
                        }))))));
        d.register(literal("fill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("x1", integer()).then(argument("y1", integer()).then(argument("z1", integer())
                        .then(argument("x2", integer()).then(argument("y2", integer()).then(argument("z2", integer())
                                .then(argument("block", token()).executes(VanillaCommands::fill)))))))));
        d.register(literal("tick").requires(Commands.hasPermission(3))
                .then(literal("freeze").executes(ctx -> freeze(ctx, true)))
                .then(literal("unfreeze").executes(ctx -> freeze(ctx, false))));
    }

    /** The commands data packs and the mod's API run. */
    private static void registerData(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("function").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("name", token()).executes(ctx -> {
                    List<CommandFunction> fns = functions(ctx);
                    int result = 0;
                    for (CommandFunction f : fns) result = ctx.getSource().getServer().getFunctions().execute(f, ctx.getSource());
                    String name = get(ctx, "name");
                    say(ctx, name.startsWith("#") ? "Running " + fns.size() + " functions from tag " + name : "Running function " + name);
                    return result;
                })));
        // The condition holds when a function of the tag (or the one function) returns non-zero.
        d.register(literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("if").then(literal("function").then(argument("name", token())
                        .then(literal("run").then(argument("command", StringArgumentType.greedyString()).executes(ctx -> {
                            boolean holds = false;
                            for (CommandFunction f : functions(ctx))
                                if (ctx.getSource().getServer().getFunctions().execute(f, ctx.getSource()) != 0) holds = true;
                            if (!holds) throw new CommandSyntaxException("Test failed");
                            return ctx.getSource().getServer().getCommands().getDispatcher()
                                    .execute(StringArgumentType.getString(ctx, "command"), ctx.getSource());
                        })))))));
        d.register(literal("return").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("value", integer()).executes(ctx -> getInt(ctx, "value"))));
        d.register(literal("title").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("player", token()).then(literal("actionbar")
                        .then(argument("title", StringArgumentType.greedyString()).executes(ctx -> {
                            ServerPlayer p = target(ctx);
                            JsonElement json;
                            try {
                                json = JsonParser.parseString(StringArgumentType.getString(ctx, "title"));
                            } catch (RuntimeException e) {
                                throw new CommandSyntaxException("Invalid chat component: " + e.getMessage());
                            }
                            p.displayClientMessage(Component.literal(text(ctx.getSource(), json)), true);
                            say(ctx, "Showing new actionbar title for " + p.getScoreboardName());
                            return 1;
                        })))));
        d.register(literal("datapack").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("disable").then(argument("name", StringArgumentType.string()).executes(ctx -> {
                    String id = StringArgumentType.getString(ctx, "name");
                    MinecraftServer server = ctx.getSource().getServer();
                    PackRepository packs = server.getPackRepository();
                    if (!packs.getAvailableIds().contains(id)) throw new CommandSyntaxException("Unknown data pack '" + id + "'");
                    if (!packs.setEnabled(id, false)) throw new CommandSyntaxException("Pack '" + id + "' is not enabled!");
                    say(ctx, "Disabling data pack " + id);
                    return server.loadData() ? 1 : 0;
                })))
                .then(literal("list").executes(ctx -> {
                    PackRepository packs = ctx.getSource().getServer().getPackRepository();
                    List<String> off = packs.getAvailableIds().stream().filter(id -> !packs.getSelectedIds().contains(id)).toList();
                    say(ctx, "There are " + packs.getSelectedIds().size() + " data pack(s) enabled: " + listed(packs.getSelectedIds()));
                    say(ctx, off.isEmpty() ? "There are no more data packs available"
                            : "There are " + off.size() + " data pack(s) available: " + listed(off));
                    return packs.getSelectedIds().size();
                })));
        d.register(literal("scoreboard").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("objectives")
                        .then(literal("add").then(argument("objective", token()).then(argument("criterion", token()).executes(ctx -> {
                            Scoreboard sb = ctx.getSource().getServer().getScoreboard();
                            String name = get(ctx, "objective");
                            // Only dummy is accepted here; the game accepts every criterion and an
                            // optional display name.
                            if (!get(ctx, "criterion").equals("dummy"))
                                throw new CommandSyntaxException("Unknown criterion '" + get(ctx, "criterion") + "'");
                            if (sb.getObjective(name) != null) throw new CommandSyntaxException("An objective already exists by that name");
                            sb.addObjective(name);
                            say(ctx, "Created new objective [" + name + "]");
                            return 1;
                        }))))
                        .then(literal("list").executes(ctx -> {
                            Collection<String> names = ctx.getSource().getServer().getScoreboard().getObjectiveNames();
                            say(ctx, names.isEmpty() ? "There are no objectives" : "There are " + names.size() + " objective(s): " + listed(names));
                            return names.size();
                        })))
                .then(literal("players").then(literal("set").then(argument("targets", token()).then(argument("objective", token())
                        .then(argument("score", integer()).executes(ctx -> {
                            Scoreboard sb = ctx.getSource().getServer().getScoreboard();
                            Objective o = sb.getObjective(get(ctx, "objective"));
                            if (o == null) throw new CommandSyntaxException("Unknown scoreboard objective '" + get(ctx, "objective") + "'");
                            // The word is taken literally as one holder name; the game resolves
                            // selectors and * as well.
                            String holder = get(ctx, "targets");
                            sb.setScore(ScoreHolder.forNameOnly(holder), o, getInt(ctx, "score"));
                            say(ctx, "Set [" + o.getName() + "] for " + holder + " to " + getInt(ctx, "score"));
                            return getInt(ctx, "score");
                        })))))));
        d.register(literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("get").then(literal("storage").then(argument("target", token()).executes(ctx -> {
                    say(ctx, "Storage " + get(ctx, "target") + " has the following contents: " + storage(ctx));
                    return 1;
                }).then(argument("path", token()).executes(ctx -> {
                    // The path is one top-level key, not an NBT path, and a match always returns
                    // 1; the game returns a number's value, a list's or compound's size, or a
                    // string's length.
                    Tag t = storage(ctx).get(get(ctx, "path"));
                    if (t == null) throw new CommandSyntaxException("Found no elements matching " + get(ctx, "path"));
                    say(ctx, "Storage " + get(ctx, "target") + " has the following contents: " + t);
                    return 1;
                })))))
                .then(literal("modify").then(literal("storage").then(argument("target", token()).then(argument("path", token())
                        .then(literal("set").then(literal("value").then(argument("value", StringArgumentType.greedyString())
                                .executes(ctx -> modify(ctx, false)))))
                        .then(literal("append").then(literal("value").then(argument("value", StringArgumentType.greedyString())
                                .executes(ctx -> modify(ctx, true))))))))));
    }

    /** The one function named, or every function of a #tag; none is an error. */
    private static List<CommandFunction> functions(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = get(ctx, "name");
        boolean tag = name.startsWith("#");
        Identifier id = Identifier.tryParse(tag ? name.substring(1) : name);
        ServerFunctionManager fns = ctx.getSource().getServer().getFunctions();
        List<CommandFunction> out = id == null ? List.of() : tag ? fns.getTag(id) : fns.get(id).map(List::of).orElse(List.of());
        if (out.isEmpty()) throw new CommandSyntaxException((tag ? "Unknown function tag '" : "Unknown function '") + name + "'");
        return out;
    }

    /** @s is the player running the command; any other word a player's name. */
    private static ServerPlayer target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only @s or an online name works here; the game's selectors such as @a or @p are not
        // supported.
        if (!get(ctx, "player").equals("@s")) return player(ctx);
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }

    /** A text component's plain text: strings, {"text"}, {"nbt", "storage"} (a list reads as its strings in a row) and arrays. */
    private static String text(CommandSourceStack source, JsonElement json) {
        if (json.isJsonArray()) {
            StringBuilder out = new StringBuilder();
            for (JsonElement e : json.getAsJsonArray()) out.append(text(source, e));
            return out.toString();
        }
        if (!json.isJsonObject()) return json.getAsString();
        JsonObject o = json.getAsJsonObject();
        if (o.has("text")) return o.get("text").getAsString();
        if (!o.has("nbt") || !o.has("storage")) return "";
        Identifier id = Identifier.tryParse(o.get("storage").getAsString());
        Tag t = id == null ? null : source.getServer().getCommandStorage().get(id).get(o.get("nbt").getAsString());
        if (!(t instanceof ListTag list)) return t instanceof StringTag str ? str.value() : t == null ? "" : t.toString();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.size(); i++) out.append(list.get(i) instanceof StringTag str ? str.value() : list.get(i).toString());
        return out.toString();
    }

    private static CompoundTag storage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Identifier id = Identifier.tryParse(get(ctx, "target"));
        if (id == null) throw new CommandSyntaxException("Invalid ID '" + get(ctx, "target") + "'");
        return ctx.getSource().getServer().getCommandStorage().get(id);
    }

    /** Sets the key to the value, or appends the value to the list under the key; a value is a quoted string or an integer. */
    private static int modify(CommandContext<CommandSourceStack> ctx, boolean append) throws CommandSyntaxException {
        // A value here is only a quoted string or an int; the game's set value and append value
        // take any SNBT, such as compounds, doubles or lists.
        String text = StringArgumentType.getString(ctx, "value").trim();
        Tag value;
        if (text.startsWith("\"") || text.startsWith("'")) {
            StringReader r = new StringReader(text);
            value = new StringTag(r.readString());
            if (r.canRead()) throw new CommandSyntaxException("Invalid value: " + text);
        } else {
            try {
                value = new IntTag(Integer.parseInt(text));
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Invalid value: " + text);
            }
        }
        CompoundTag t = storage(ctx).copy();
        String path = get(ctx, "path");
        if (append) {
            Tag old = t.get(path);
            ListTag list = old == null ? new ListTag() : old instanceof ListTag l ? l : null;
            if (list == null) throw new CommandSyntaxException("The target tag is not a list");
            if (!list.add(value)) throw new CommandSyntaxException("Can't insert " + value + " into list of " + list);
            value = list;
        }
        t.put(path, value);
        ctx.getSource().getServer().getCommandStorage().set(Identifier.parse(get(ctx, "target")), t);
        say(ctx, "Modified storage " + get(ctx, "target"));
        return 1;
    }

    private static String listed(Collection<String> names) {
        return String.join(", ", names.stream().map(n -> "[" + n + "]").toList());
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), true);
    }

    public static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayerByName(get(ctx, "player"));
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }

    public static BlockState block(String id) throws CommandSyntaxException {
        Identifier key = Identifier.tryParse(id);
        Block b = key == null ? null : BuiltInRegistries.BLOCK.getOptional(key).orElse(null);
        if (b == null) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        return b.defaultBlockState();
    }

    public static Item item(String id) throws CommandSyntaxException {
        Identifier key = Identifier.tryParse(id);
        Item i = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (i == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        return i;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer p = player(ctx);
        Item item = item(get(ctx, "item"));
        // A full inventory fails the command here, whereas the game splits large counts into
        // stacks and drops what doesn't fit as an item entity.
        if (!p.getInventory().add(new ItemStack(item, count))) throw new CommandSyntaxException("The inventory is full");
        say(ctx, "Gave " + count + " [" + BuiltInRegistries.ITEM.getKey(item) + "] to " + p.getScoreboardName());
        return count;
    }

    private static int fill(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockState state = block(get(ctx, "block"));
        int x1 = getInt(ctx, "x1"), y1 = getInt(ctx, "y1"), z1 = getInt(ctx, "z1");
        int x2 = getInt(ctx, "x2"), y2 = getInt(ctx, "y2"), z2 = getInt(ctx, "z2");
        int n = 0;
        // There is no volume limit and there are no hollow, outline or keep modes; the game
        // rejects volumes over its block limit and fails when no block changed, where this stub
        // reports 0 as a success.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    if (ctx.getSource().getLevel().setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL)) n++;
        int filled = n;
        say(ctx, "Successfully filled " + filled + " block(s)");
        return filled;
    }

    private static int freeze(CommandContext<CommandSourceStack> ctx, boolean frozen) {
        ctx.getSource().getServer().tickRateManager().setFrozen(frozen);
        say(ctx, frozen ? "The game has been frozen" : "The game is running normally");
        return 1;
    }
}
