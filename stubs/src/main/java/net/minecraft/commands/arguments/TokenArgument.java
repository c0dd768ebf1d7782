// Stand-in for the game's id and coordinate arguments: one token up to the next space, read as
// text (ids such as minecraft:coal_ore) or as an integer.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TokenArgument implements ArgumentType<String> {
    private final boolean integer;

    private TokenArgument(boolean integer) {
        this.integer = integer;
    }

    public static TokenArgument token() {
        return new TokenArgument(false);
    }

    public static TokenArgument integer() {
        return new TokenArgument(true);
    }

    public static String get(CommandContext<?> ctx, String name) {
        return ctx.getArgument(name, String.class);
    }

    public static int getInt(CommandContext<?> ctx, String name) {
        return Integer.parseInt(ctx.getArgument(name, String.class));
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String s = reader.getString().substring(start, reader.getCursor());
        // Any run of non-space characters passes, with no check of id characters as in the game's
        // id arguments, and coordinates take no ~ or ^ forms.
        if (s.isEmpty()) throw new CommandSyntaxException("Expected a value", reader.getString(), start);
        if (integer) {
            try {
                Integer.parseInt(s);
            } catch (NumberFormatException e) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid integer '" + s + "'", reader.getString(), start);
            }
        }
        return s;
    }
}
