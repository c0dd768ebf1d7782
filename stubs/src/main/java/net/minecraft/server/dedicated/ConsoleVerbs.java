// Stand-in for a person at the game: console verbs that act as a player would (join, hold an
// item, sneak, look at and break a block, type a command) and that show the world (blocks,
// entities, a player's inventory), plus running ticks at once.
package net.minecraft.server.dedicated;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;
import static net.minecraft.commands.arguments.TokenArgument.get;
import static net.minecraft.commands.arguments.TokenArgument.getInt;
import static net.minecraft.commands.arguments.TokenArgument.integer;
import static net.minecraft.commands.arguments.TokenArgument.token;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.VanillaCommands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ConsoleVerbs {
    private ConsoleVerbs() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d, MinecraftServer server) {
        d.register(literal("player").then(argument("player", token())
                .then(literal("join").executes(ctx -> join(ctx, 0.5, -60, 0.5))
                        .then(argument("x", integer()).then(argument("y", integer()).then(argument("z", integer())
                                .executes(ctx -> join(ctx, getInt(ctx, "x") + 0.5, getInt(ctx, "y"), getInt(ctx, "z") + 0.5))))))
                .then(literal("leave").executes(ctx -> {
                    server.leave(VanillaCommands.player(ctx));
                    return 1;
                }))
                .then(literal("hold").then(argument("item", token()).executes(ctx -> {
                    ServerPlayer p = VanillaCommands.player(ctx);
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VanillaCommands.item(get(ctx, "item"))));
                    say(ctx, p.getScoreboardName() + " holds " + p.getMainHandItem());
                    return 1;
                })))
                .then(literal("sneak").then(argument("on", token()).executes(ctx -> {
                    ServerPlayer p = VanillaCommands.player(ctx);
                    p.setShiftKeyDown(Boolean.parseBoolean(get(ctx, "on")));
                    say(ctx, p.getScoreboardName() + (p.isShiftKeyDown() ? " sneaks" : " stands"));
                    return 1;
                })))
                .then(literal("look").then(at(ctx -> {
                    ServerPlayer p = VanillaCommands.player(ctx);
                    look(p, pos(ctx));
                    say(ctx, p.getScoreboardName() + " looks at " + text(pos(ctx)));
                    return 1;
                })))
                .then(literal("break").then(at(ctx -> {
                    ServerPlayer p = VanillaCommands.player(ctx);
                    BlockPos pos = pos(ctx);
                    BlockState was = p.level().getBlockState(pos);
                    boolean broke = p.gameMode.destroyBlock(pos);
                    say(ctx, p.getScoreboardName() + (broke ? " broke " : " could not break ") + was + " at " + text(pos));
                    return broke ? 1 : 0;
                })))
                .then(literal("inventory").executes(ctx -> {
                    Inventory inv = VanillaCommands.player(ctx).getInventory();
                    for (int i = 0; i < Inventory.SIZE; i++) {
                        ItemStack s = inv.getItem(i);
                        if (!s.isEmpty()) say(ctx, "slot " + i + (i == inv.selected ? " (hand): " : ": ") + s);
                    }
                    return 1;
                }))
                .then(literal("run").then(argument("command", StringArgumentType.greedyString()).executes(ctx -> {
                    ServerPlayer p = VanillaCommands.player(ctx);
                    server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), StringArgumentType.getString(ctx, "command"));
                    return 1;
                })))));
        d.register(literal("ticks").then(argument("n", integer()).executes(ctx -> {
            int n = getInt(ctx, "n");
            for (int i = 0; i < n; i++) server.tickServer();
            say(ctx, "Ran " + n + " ticks");
            return n;
        })));
        d.register(literal("blocks").then(argument("x1", integer()).then(argument("y1", integer()).then(argument("z1", integer())
                .then(argument("x2", integer()).then(argument("y2", integer()).then(argument("z2", integer()).executes(ctx -> {
                    int count = 0;
                    for (int y = Math.min(getInt(ctx, "y1"), getInt(ctx, "y2")); y <= Math.max(getInt(ctx, "y1"), getInt(ctx, "y2")); y++)
                        for (int z = Math.min(getInt(ctx, "z1"), getInt(ctx, "z2")); z <= Math.max(getInt(ctx, "z1"), getInt(ctx, "z2")); z++)
                            for (int x = Math.min(getInt(ctx, "x1"), getInt(ctx, "x2")); x <= Math.max(getInt(ctx, "x1"), getInt(ctx, "x2")); x++) {
                                BlockPos p = new BlockPos(x, y, z);
                                BlockState s = ctx.getSource().getLevel().getBlockState(p);
                                if (s.isAir()) continue;
                                say(ctx, text(p) + " " + s);
                                count++;
                            }
                    int c = count;
                    say(ctx, c + " blocks");
                    return c;
                }))))))));
        d.register(literal("entities").executes(ctx -> {
            int count = 0;
            for (Entity e : ctx.getSource().getLevel().allEntities()) {
                if (e instanceof Player) continue;
                say(ctx, e.toString() + (e.entityTags().isEmpty() ? "" : " tags " + e.entityTags()));
                count++;
            }
            int c = count;
            say(ctx, c + " entities");
            return c;
        }));
    }

    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, String> at(com.mojang.brigadier.Command<CommandSourceStack> command) {
        return argument("x", integer()).then(argument("y", integer()).then(argument("z", integer()).executes(command)));
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> ctx) {
        return new BlockPos(getInt(ctx, "x"), getInt(ctx, "y"), getInt(ctx, "z"));
    }

    private static String text(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    private static int join(CommandContext<CommandSourceStack> ctx, double x, double y, double z) throws CommandSyntaxException {
        String name = get(ctx, "player");
        if (ctx.getSource().getServer().getPlayerList().getPlayerByName(name) != null) {
            throw new CommandSyntaxException(name + " is already in the game");
        }
        ctx.getSource().getServer().join(name, x, y, z);
        return 1;
    }

    /** Turns the player's eyes to the block's centre. */
    static void look(ServerPlayer p, BlockPos pos) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
    }

    static String id(BlockState s) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(s.getBlock()));
    }
}
