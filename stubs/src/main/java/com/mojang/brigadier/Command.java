/*
 * Stand-in for brigadier's Command: the code a command node runs, given the parsed context; the
 * result is the command's count (1 for success, 0 for failure in this project).
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
