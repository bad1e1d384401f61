/*
 * Single entry point through which commands are handed to the controller.
 */
package com.igaworks.adbrix.internal.command;

/**
 * Takes the commands that Adbrix issues.
 */
public interface Controller {
    void submit(Command command);
}
