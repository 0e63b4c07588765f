// Stand-in for brigadier's CommandSyntaxException (not served here): an unknown, incomplete or forbidden command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
