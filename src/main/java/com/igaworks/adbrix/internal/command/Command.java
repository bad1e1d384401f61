/*
 * Pairs a CommandType with optional arguments for a CommandListener to handle. The one-argument
 * constructor leaves args null, so getArgs returns null and toString prints "args=null".
 */
package com.igaworks.adbrix.internal.command;

import java.util.Arrays;

public class Command {

    public Command(CommandType type) {
        this.type = type;
    }

    public Command(CommandType type, Object... args) {
        this.type = type;
        this.args = args;
    }

    private CommandType type;
    private Object[] args;

    public Object[] getArgs() {
        return args;
    }

    public CommandType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "{"
                + "type=" + type
                + ", args=" + Arrays.toString(args)
                + '}';
    }
}
