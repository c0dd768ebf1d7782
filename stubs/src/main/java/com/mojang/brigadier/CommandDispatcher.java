// Stand-in for Mojang's brigadier CommandDispatcher: holds the command tree and parses and
// runs typed lines against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private static final String INCORRECT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** The node reached by following the names from the root, or null. */
    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Parses {@code input} (words separated by single spaces, no leading slash) from the root
     * and runs the command of the node the line ends on. A node whose requirement fails for
     * {@code source} is treated as absent.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException(INCORRECT, input, reader.getCursor());
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            // The first argument child that parses wins, in getChildren order. Real brigadier
            // parses every candidate and keeps the best result, so sibling arguments that both fit
            // can resolve differently here.
            for (CommandNode<S> child : candidates(node, reader.getRemaining())) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException(
                                "Expected whitespace to end one argument, but found trailing data",
                                input, reader.getCursor());
                    }
                    if (child instanceof ArgumentCommandNode) {
                        arguments.put(child.getName(), value);
                    }
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw argumentError;
                }
                throw new CommandSyntaxException(node == root ? UNKNOWN : INCORRECT, input, start);
            }
            node = next;
        }
        Command<S> command = node.getCommand();
        if (node == root || command == null) {
            throw new CommandSyntaxException(UNKNOWN, input, input.length());
        }
        // The node's command runs directly. Real brigadier's execute would continue into a node's
        // redirect target, and no redirect is followed here.
        return command.run(new CommandContext<>(source, arguments));
    }

    /** A literal child named by the next word is the only candidate; otherwise the argument children are. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, String rest) {
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode).toList();
    }
}
