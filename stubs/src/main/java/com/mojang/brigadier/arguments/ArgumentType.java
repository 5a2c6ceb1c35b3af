/*
 * Stand-in for brigadier's ArgumentType: turns one typed word into a value, or refuses it.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
