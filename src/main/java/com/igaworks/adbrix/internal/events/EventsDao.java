/*
 * Stores analytics events as rows of an Events SQLite table and reads them back as JSON.
 * insertEvents writes a batch in one transaction, and insertEvent flattens each event into
 * columns. On the way in, the "abx:items" array is split out of the params into its own items
 * column, and user properties are kept as a JSON string. loadEvents reverses this, rebuilding each
 * row's params through parseParams. getEventCount and deleteAllEvents work on the whole table.
 * loadEvents, getEventCount and deleteAllEvents log their errors rather than throw them, so
 * callers get an empty or partial array, zero, or no effect.
 */
package com.igaworks.adbrix.internal.events;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.BaseJsonArray;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.json.JsonConverter;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.CursorUtils;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsDao {

    private static final String TAG = "EventsDao";
    /**
     * Source of the database for every call; each method asks it for a readable or writable handle
     * per call instead of keeping one open.
     */
    private final SQLiteOpenHelper dbHelper;
    /**
     * Taken once from the Adbrix instance at construction and shared by all methods.
     */
    private final Logger logger;

    public EventsDao(final SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Reads every stored row in the table's default order, since no selection or ordering is
     * passed, and returns one JSON object per row. An empty table gives an empty array; a failure
     * mid-read stops the loop and returns what was gathered so far.
     */
    public JSONArray loadEvents() {
        final JSONArray events = new JSONArray();
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "Events",
                    new String[] {
                            "last_firstopen_id", "last_deeplink_id",
                            "last_open_id", "prev_id",
                            "event_datetime", "event_group", "event_name",
                            "param", "items",
                            "session_interval", "session_length", "log_id",
                            "session_id", "user_snapshot_id", "user_properties"
                    },
                    null, null, null, null, null
            );
            while (cursor.moveToNext()) {
                final BaseJsonObject event = new BaseJsonObject();
                // A bad row, such as invalid user_properties JSON, is logged and still appended
                // with the keys set before the failure, so the result keeps one entry per row
                // read.
                try {
                    event.put("last_firstopen_id", cursor.getString(cursor.getColumnIndexOrThrow("last_firstopen_id")));
                    event.put("last_deeplink_id", cursor.getString(cursor.getColumnIndexOrThrow("last_deeplink_id")));
                    event.put("last_open_id", cursor.getString(cursor.getColumnIndexOrThrow("last_open_id")));
                    event.put("prev_id", cursor.getString(cursor.getColumnIndexOrThrow("prev_id")));
                    event.put("event_datetime", cursor.getString(cursor.getColumnIndexOrThrow("event_datetime")));
                    // The column is event_group but the JSON key is group, the same key
                    // insertEvent reads it from.
                    event.put("group", cursor.getString(cursor.getColumnIndexOrThrow("event_group")));
                    event.put("event_name", cursor.getString(cursor.getColumnIndexOrThrow("event_name")));
                    // The param and items columns are merged back together: param {"a":1} with
                    // items [{"id":"x"}] becomes {"a":1,"abx:items":[{"id":"x"}]}.
                    event.put("param", parseParams(
                            cursor.getString(cursor.getColumnIndexOrThrow("param")),
                            cursor.getString(cursor.getColumnIndexOrThrow("items"))
                    ));
                    event.put("session_interval", cursor.getLong(cursor.getColumnIndexOrThrow("session_interval")));
                    event.put("session_length", cursor.getLong(cursor.getColumnIndexOrThrow("session_length")));
                    event.put("log_id", cursor.getString(cursor.getColumnIndexOrThrow("log_id")));
                    event.put("session_id", cursor.getString(cursor.getColumnIndexOrThrow("session_id")));
                    // location and ci always get fixed values here and are never read from the
                    // row. A row without user properties gives an empty object.
                    event.put("location", null);
                    event.put("user_snapshot_id", cursor.getString(cursor.getColumnIndexOrThrow("user_snapshot_id")));
                    String userProperties = cursor.getString(cursor.getColumnIndexOrThrow("user_properties"));
                    event.put("user_properties", ObjectUtils.isEmpty(userProperties) ? new JSONObject() : new JSONObject(userProperties));
                    event.put("ci", new JSONObject());
                } catch (final Exception e) {
                    logger.w(TAG, e);
                }
                events.put(event);
            }
        } catch (SQLiteFullException e) {
            logger.e(TAG, "Disk full error during event insert", e);
        } catch (SQLiteConstraintException e) {
            logger.e(TAG, "Constraint violation during event insert", e);
        } catch (Exception e) {
            logger.e(TAG, "Unexpected error during event insert", e);
        } finally {
            // Runs on every path, so the cursor is closed after both a full read and an error.
            CursorUtils.closeQuietly(cursor);
        }
        return events;
    }

    /**
     * Writes the whole batch in a single transaction. setTransactionSuccessful is reached only if
     * the loop completes; if anything escapes it, endTransaction rolls back every row of the
     * batch.
     */
    public void insertEvents(final JSONArray events) {

        logger.d(TAG, FormatUtils.concat(new Object[] {
                "insertEvents. length: ", events.length()
        }));

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                // optJSONObject gives null for missing or non-object entries; these and empty
                // objects are skipped with a warning rather than inserted.
                if (!ObjectUtils.isNullOrEmpty(event)) {
                    // insertEvent catches its own errors, so one failed event neither stops the
                    // loop nor undoes the events already inserted.
                    insertEvent(JsonConverter.convert(event), db);
                } else {
                    logger.w(TAG, "event is null or empty");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Flattens one event into Events columns and inserts it. Example: param
     * {"k":"v","abx:items":[{"id":1}]} stores param as {"k":"v"} and items as [{"id":1}]. A param
     * without abx:items leaves the items column unset.
     */
    private void insertEvent(final JSONObject event, final SQLiteDatabase db) {
        try {
            final BaseJsonObject eventJson = JsonConverter.convert(event);
            final ContentValues values = new ContentValues();
            final String eventName = eventJson.optString("event_name", null);
            final String eventDatetime = eventJson.optString("event_datetime", null);
            values.put("last_firstopen_id", eventJson.optString("last_firstopen_id", null));
            values.put("last_deeplink_id", eventJson.optString("last_deeplink_id", null));
            values.put("last_open_id", eventJson.optString("last_open_id", null));
            values.put("prev_id", eventJson.optString("prev_id", null));
            values.put("event_datetime", eventDatetime);
            values.put("event_group", eventJson.optString("group", null));
            values.put("event_name", eventName);
            final JSONObject params = eventJson.optJSONObject("param");
            final BaseJsonObject paramsJson = JsonConverter.convert(params);
            // param is always written, even when the event has none, because serializeParams then
            // returns the string of an empty object.
            values.put("param", serializeParams(paramsJson));
            // The items column is filled only when the event has a non-empty param object.
            if (ObjectUtils.isNotNullOrEmpty(params)) {
                values.put("items", serializeItems(paramsJson));
            }
            values.put("session_interval", eventJson.optLong("session_interval"));
            values.put("session_length", eventJson.optLong("session_length"));
            values.put("log_id", eventJson.optString("log_id", null));
            values.put("session_id", eventJson.optString("session_id", null));
            values.put("user_snapshot_id", eventJson.optString("user_snapshot_id", null));
            // User properties are taken from the event as passed in, not from the converted
            // eventJson copy.
            values.put("user_properties", serializeUserProperties(event));

            // CONFLICT_IGNORE makes a row that breaks a table constraint be skipped with -1
            // returned, instead of throwing.
            final long result = db.insertWithOnConflict(
                    "Events",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
            );

            // -1 means this row was not stored; it is only logged and the rest of the batch
            // carries on.
            if (result == -1) {
                logger.w(TAG, FormatUtils.concat(new Object[] {"Insert event is failed. name: ", eventName, ", when: ", eventDatetime}));
            }
        } catch (SQLiteFullException e) {
            logger.e(TAG, "Disk full error during event insert", e);
        } catch (SQLiteConstraintException e) {
            logger.e(TAG, "Constraint violation during event insert", e);
        } catch (Exception e) {
            logger.e(TAG, "Unexpected error during event insert", e);
        }
    }

    /**
     * Copies every param key except abx:items, which insertEvent stores separately. Null or empty
     * input, or a failure part way, yields only the keys copied so far, returned as a string.
     */
    private String serializeParams(final JSONObject eventParam) {
        final BaseJsonObject paramsWithoutItems = new BaseJsonObject();
        if (!ObjectUtils.isNullOrEmpty(eventParam)) {
            try {
                final Iterator<String> keys = eventParam.keys();
                while (keys.hasNext()) {
                    final String nextKey = keys.next();
                    if ("abx:items".equals(nextKey))
                        continue;
                    paramsWithoutItems.put(nextKey, eventParam.get(nextKey));
                }
            } catch (final Exception e) {
                Adbrix.getInstance().getLogger().w(TAG, e);
            }
        }
        return paramsWithoutItems.toString();
    }

    /**
     * Returns null when abx:items is absent, not an array, or empty. The items column then stays
     * null, so loadEvents adds no abx:items back.
     */
    private String serializeItems(final JSONObject eventParam) {
        final JSONArray items = eventParam.optJSONArray("abx:items");
        if (ObjectUtils.isNullOrEmpty(items)) {
            return null;
        }

        return JsonConverter.toJsonString(items);
    }

    /**
     * Returns null for a missing or empty user_properties object; loadEvents reads a null or empty
     * column back as an empty object.
     */
    private String serializeUserProperties(final JSONObject eventData) {
        if (ObjectUtils.isNullOrEmpty(eventData)) {
            return null;
        }

        final JSONObject userProperties = eventData.optJSONObject("user_properties");
        if (ObjectUtils.isNullOrEmpty(userProperties)) {
            return null;
        }

        return JsonConverter.convert(userProperties).toString();
    }

    /**
     * Counts rows by querying only the ID column and taking the cursor's row count; any failure
     * returns 0.
     */
    public int getEventCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "Events",
                    new String[] {
                            "ID"
                    },
                    null, null, null, null, null
            );
            count = cursor.getCount();
        } catch (SQLiteFullException e) {
            logger.e(TAG, "Disk full error during event insert", e);
        } catch (SQLiteConstraintException e) {
            logger.e(TAG, "Constraint violation during event insert", e);
        } catch (Exception e) {
            logger.e(TAG, "Unexpected error during event insert", e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return count;
    }

    public void deleteAllEvents() {
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row; the deleted count is only logged.
            int deletedRowCount = db.delete("Events", null, null);
            logger.d(TAG, FormatUtils.concat(new Object[] {
                    "All events are deleted. deletedRowCount: ", deletedRowCount
            }));
        } catch (SQLiteFullException e) {
            logger.e(TAG, "Disk full error during event insert", e);
        } catch (SQLiteConstraintException e) {
            logger.e(TAG, "Constraint violation during event insert", e);
        } catch (Exception e) {
            logger.e(TAG, "Unexpected error during event insert", e);
        }
    }

    /*
        Rebuilds the event params from the stored param and items columns.
     */
    private BaseJsonObject parseParams(final String serializedParams, final String serializedItems) {
        // With no stored params the event's param comes back as null, even if the items column
        // holds data.
        if (ObjectUtils.isNullOrEmpty(serializedParams)) {
            return null;
        }

        BaseJsonObject params = null;
        try {
            // Unparsable params are logged and params stays null.
            params = new BaseJsonObject(serializedParams);
        } catch (final JSONException e) {
            logger.w(TAG, e);
        }

        // Items are merged only when the column is non-empty and parses to a non-empty array.
        if (!ObjectUtils.isNullOrEmpty(serializedItems)) {
            BaseJsonArray arrayItems = null;
            try {
                arrayItems = new BaseJsonArray(serializedItems);
            } catch (final JSONException e) {
                logger.w(TAG, e);
            }

            if (!ObjectUtils.isNullOrEmpty(arrayItems)) {
                try {
                    // Puts the array back under the abx:items key that insertEvent split out.
                    params.put("abx:items", arrayItems);
                } catch (final JSONException e) {
                    logger.w(TAG, e);
                }
            }
        }

        return params;
    }
}
