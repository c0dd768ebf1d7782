// Stand-in for Minecraft's Commands: the command dispatcher with the vanilla commands a user of
// this stand-in needs, and the running of a typed line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.VanillaCommands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        VanillaCommands.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Runs one line; a leading slash is dropped. Errors go to the source; the callback hears the result. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            int result = dispatcher.execute(command, source);
            source.callback().onResult(true, result);
        } catch (CommandSyntaxException e) {
            // Sends one line with brigadier's full message, where Minecraft sends the raw message
            // and the input up to the error as separate lines.
            source.sendFailure(Component.literal(e.getMessage()));
            source.callback().onResult(false, 0);
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            // Plain text with no hover details, unlike Minecraft's translated message.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            source.callback().onResult(false, 0);
        }
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
