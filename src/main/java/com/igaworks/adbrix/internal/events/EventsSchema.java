/*
 * Defines the SQLite table of queued events. Each row holds one event with its ids, time, group,
 * name, serialized param and items, session figures and user snapshot.
 */
package com.igaworks.adbrix.internal.events;

import com.igaworks.adbrix.internal.db.SqlSchema;

/**
 * The Events table that EventsDao reads and writes.
 */
public class EventsSchema implements SqlSchema {

    @Override
    public String getCreateTableSql() {
        // IF NOT EXISTS lets the create statement run on every open without failing once the table
        // already exists.
        return "CREATE TABLE IF NOT EXISTS Events ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "last_firstopen_id TEXT, last_deeplink_id TEXT, last_open_id TEXT, prev_id TEXT, "
                + "event_datetime TEXT, event_group TEXT, event_name TEXT, param TEXT, items TEXT, "
                + "session_interval INTEGER, session_length INTEGER, log_id TEXT, session_id TEXT, "
                + "user_snapshot_id TEXT, user_properties TEXT)";
    }

    @Override
    public String getDropTableSql() {
        return "DROP TABLE IF EXISTS Events";
    }
}
