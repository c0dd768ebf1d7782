// Stand-in for Mojang's brigadier ArgumentBuilder: the fluent form of a command node
// (its children, command and requirement) before it is built.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    /** This builder as its own type, so chained calls keep it. */
    abstract T self();

    public T then(ArgumentBuilder<S, ?> child) {
        // The child is built only in build(), so later changes to it still count; brigadier builds
        // it here at once.
        children.add(child);
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public abstract CommandNode<S> build();

    Command<S> command() {
        return command;
    }

    Predicate<S> requirement() {
        return requirement;
    }

    /** Builds the children under {@code node} and returns it. */
    <N extends CommandNode<S>> N withChildren(N node) {
        for (ArgumentBuilder<S, ?> child : children) {
            node.addChild(child.build());
        }
        return node;
    }
}
