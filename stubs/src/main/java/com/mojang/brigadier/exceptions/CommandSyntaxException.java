package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's CommandSyntaxException: a line that names no runnable command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
