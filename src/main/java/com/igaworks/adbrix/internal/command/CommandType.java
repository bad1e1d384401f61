/*
 * Names every kind of command the controller handles, covering init, sessions, events, SDK
 * switches, user profiles and data wipes.
 */
package com.igaworks.adbrix.internal.command;

public enum CommandType {
    INIT,
    FLUSH_JOB_QUEUE,
    START_SESSION,
    END_SESSION,
    LOG_EVENT,
    FLUSH_EVENTS,
    ENABLE_SDK,
    DISABLE_SDK,
    WIPE_DATA,
    SET_USER_PROFILE,
    SET_USER_PROFILES,
    SET_GOOGLE_ADVERTISING_ID
}
