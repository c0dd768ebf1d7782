// Stand-in for Mojang's brigadier LiteralCommandNode: a fixed word in a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /**
     * Returns null and records no range, where brigadier's parse adds the literal's range to a
     * command context builder.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = start + literal.length();
        String line = reader.getString();
        if (!line.startsWith(literal, start) || end < line.length() && line.charAt(end) != ' ') {
            throw new CommandSyntaxException("Expected literal " + literal, line, start);
        }
        reader.setCursor(end);
        return null;
    }
}
