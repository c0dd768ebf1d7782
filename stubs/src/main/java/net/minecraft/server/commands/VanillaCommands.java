// Stand-in for the vanilla commands a user of this stand-in needs: stop, reload, op, deop,
// gamemode, give, setblock, fill, tick. Same names and arguments as in the game, fewer options.
package net.minecraft.server.commands;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;
import static net.minecraft.commands.arguments.TokenArgument.get;
import static net.minecraft.commands.arguments.TokenArgument.getInt;
import static net.minecraft.commands.arguments.TokenArgument.integer;
import static net.minecraft.commands.arguments.TokenArgument.token;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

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
            return ctx.getSource().getServer().loadData() ? 1 : 0;
        }));
        d.register(literal("op").requires(Commands.hasPermission(3)).then(argument("player", token()).executes(ctx -> {
            ServerPlayer p = player(ctx);
            ctx.getSource().getServer().getPlayerList().op(p.nameAndId());
            say(ctx, "Made " + p.getScoreboardName() + " a server operator");
            return 1;
        })));
        d.register(literal("deop").requires(Commands.hasPermission(3)).then(argument("player", token()).executes(ctx -> {
            ServerPlayer p = player(ctx);
            ctx.getSource().getServer().getPlayerList().deop(p.nameAndId());
            say(ctx, "Made " + p.getScoreboardName() + " no longer a server operator");
            return 1;
        })));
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
        if (!p.getInventory().add(new ItemStack(item, count))) throw new CommandSyntaxException("The inventory is full");
        say(ctx, "Gave " + count + " [" + BuiltInRegistries.ITEM.getKey(item) + "] to " + p.getScoreboardName());
        return count;
    }

    private static int fill(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockState state = block(get(ctx, "block"));
        int x1 = getInt(ctx, "x1"), y1 = getInt(ctx, "y1"), z1 = getInt(ctx, "z1");
        int x2 = getInt(ctx, "x2"), y2 = getInt(ctx, "y2"), z2 = getInt(ctx, "z2");
        int n = 0;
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
