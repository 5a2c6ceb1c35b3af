/*
 * Stand-in for brigadier's CommandSyntaxException: thrown when a typed command line cannot be
 * parsed (unknown or incomplete command, bad argument); the message says what went wrong.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
