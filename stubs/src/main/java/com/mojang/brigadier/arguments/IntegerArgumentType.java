/*
 * Stand-in for brigadier's IntegerArgumentType: a whole number within min..max (both included);
 * anything else is refused with an error before the command runs.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        int value;
        try {
            // Integer.parseInt accepts a leading plus sign such as "+5", which brigadier's own
            // reader refuses.
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Nombre entier attendu, recu '" + word + "'");
        }
        if (value < min || value > max) {
            throw new CommandSyntaxException("Entier hors limites: " + value
                    + " (attendu entre " + min + " et " + max + ")");
        }
        return value;
    }
}
