// Stand-in for Mojang's brigadier StringArgumentType: a word or quoted text, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One word, or a text in quotes that may hold spaces. */
    public static StringArgumentType string() {
        // Brigadier also offers word(), for unquoted text only; this stub has no such type.
        return new StringArgumentType(false);
    }

    /** Everything left on the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!greedy) {
            return reader.readString();
        }
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
