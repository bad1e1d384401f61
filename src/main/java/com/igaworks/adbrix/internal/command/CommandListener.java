/*
 * Receives a Command and acts on its type and arguments.
 */
package com.igaworks.adbrix.internal.command;

public interface CommandListener {
    void onCommand(Command command);
}
