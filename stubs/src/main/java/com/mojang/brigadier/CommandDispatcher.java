/*
 * Stand-in for brigadier's CommandDispatcher: holds the registered root literals and runs a typed
 * line (without the leading '/'). Words are split on whitespace; each word goes to the first child
 * whose requires predicate accepts the source and that matches it (a literal with the same text, or
 * an argument whose type parses it). The command of the last node reached runs.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        List<ArgumentBuilder<S, ?>> children = roots;
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = null;
        for (String word : line.isEmpty() ? new String[0] : line.split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException badArgument = null;
            for (ArgumentBuilder<S, ?> child : children) {
                // A node whose requirement fails behaves as if it were absent.
                if (!child.getRequirement().test(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().equals(word)) {
                        next = child;
                        break;
                    }
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (badArgument == null) badArgument = e;
                    }
                }
            }
            if (next == null) {
                if (badArgument != null) throw badArgument;
                throw new CommandSyntaxException("Commande inconnue: '" + word + "' dans '" + line + "'");
            }
            children = next.getArguments();
            command = next.getCommand();
        }
        if (command == null) throw new CommandSyntaxException("Commande incomplete: '" + line + "'");
        return command.run(new CommandContext<>(source, arguments));
    }
}
