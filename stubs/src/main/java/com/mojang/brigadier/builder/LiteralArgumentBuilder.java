/*
 * In brigadier the builder's build() produces a separate LiteralCommandNode that the dispatcher
 * parses; here the builder itself is the node and runs the words.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Stand-in for brigadier's literal builder; it is also the node it builds. */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Follows the words below this node. A child the source may not use is not seen, as in brigadier. */
    public int run(List<String> words, S source) throws CommandSyntaxException {
        if (words.isEmpty() && command != null) {
            return command.run(new CommandContext<>(source));
        }
        for (LiteralArgumentBuilder<S> child : children) {
            if (!words.isEmpty() && child.literal.equals(words.get(0)) && child.requirement.test(source)) {
                return child.run(words.subList(1, words.size()), source);
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command");
    }
}
