/*
 * Owns the local SQLite store for queued location points and device events, reached through
 * getInstance. Every row carries a device_key. Deletion works on lists of ids or on all rows of
 * one key, and trimToLimit caps a table by dropping its lowest ids. The static helpers format UTC
 * timestamps and copy nullable columns into JSON objects.
 */
package com.ralbedex.app;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueueDatabaseHelper extends SQLiteOpenHelper {
  public static QueueDatabaseHelper instance;

  public QueueDatabaseHelper(
      Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  /**
   * synchronized so that two first calls cannot build two helpers. The application context keeps
   * the singleton from holding on to the caller's activity.
   */
  public static synchronized QueueDatabaseHelper getInstance(Context context) {
    if (instance == null) {
      QueueDatabaseHelper helper = new QueueDatabaseHelper(
            context.getApplicationContext(), "ralbedex_queue.db", null, 1);
      // Write-ahead logging is enabled before the database is first opened, which lets reads run
      // alongside a write.
      helper.setWriteAheadLoggingEnabled(true);
      instance = helper;
    }
    return instance;
  }

  public static String formatTimestamp(long millis) {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
    // output is UTC with milliseconds, so a value ending in 250 ms ends in ".250Z".
    SimpleDateFormat format =
          new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  public static void putBooleanColumn(JSONObject item, Cursor cursor, String column, String key)
      throws JSONException {
    // A SQL NULL leaves the key out of the JSON instead of writing false. 0 becomes false and any
    // other integer becomes true.
    if (!cursor.isNull(cursor.getColumnIndexOrThrow(column))) {
      item.put(key, cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0);
    }
  }

  public static void putDoubleColumn(JSONObject item, Cursor cursor, String column, String key)
      throws JSONException {
    if (!cursor.isNull(cursor.getColumnIndexOrThrow(column))) {
      item.put(key, cursor.getDouble(cursor.getColumnIndexOrThrow(column)));
    }
  }

  // Drops the oldest rows so that the table holds at most limit entries.
  public static void trimToLimit(SQLiteDatabase db, String table, int limit) {
    // Example: 1205 rows with limit 1000 gives an excess of 205, and the 205 lowest ids are
    // deleted. AUTOINCREMENT never reuses ids, so those are the oldest rows.
    long count = DatabaseUtils.queryNumEntries(db, table);
    if (count <= limit) {
      return;
    }
    long excess = count - limit;
    db.execSQL(
        "DELETE FROM "
            + table
            + " WHERE id IN (SELECT id FROM "
            + table
            + " ORDER BY id LIMIT "
            + excess
            + ")");
    Log.w("RalbeDex", "Queue full: dropped " + excess + " oldest " + table);
  }

  public final synchronized void deleteRows(String table, ArrayList<Long> ids) {
    // Returns before opening the database when there is nothing to delete.
    if (ids.isEmpty()) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    // For ids [3, 7, 9] on points, this builds "DELETE FROM points WHERE id IN (3,7,9)".
    for (Long id : ids) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(id);
    }
    // Failures are logged and swallowed, so callers get no signal that the rows remain.
    try {
      getWritableDatabase().execSQL(
          "DELETE FROM " + table + " WHERE id IN (" + sb + ")");
    } catch (Exception e) {
      Log.e("RalbeDex", "delete failed", e);
    }
  }

  public final synchronized void deleteForDeviceKey(String deviceKey) {
    try {
      SQLiteDatabase db = getWritableDatabase();
      // Both tables are cleared with the key as a bound argument. The warning is logged only when
      // at least one row was removed.
      int removedPoints = db.delete("points", "device_key = ?", new String[] {deviceKey});
      int removedEvents = db.delete("events", "device_key = ?", new String[] {deviceKey});
      int total = removedPoints + removedEvents;
      if (total > 0) {
        Log.w("RalbeDex", "Key revoked: discarded " + removedPoints + " points and " + removedEvents + " events");
      }
    } catch (Exception e) {
      Log.e("RalbeDex", "deleteAllFor failed", e);
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    // client_id is UNIQUE, so a second point with the same client_id is rejected. source defaults
    // to 'Native'.
    db.execSQL(
        "CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT,client_id TEXT NOT NULL UNIQUE,device_key TEXT NOT NULL,recorded_at TEXT NOT NULL,lat REAL NOT NULL,lng REAL NOT NULL,accuracy REAL,speed REAL,bearing REAL,altitude REAL,battery INTEGER,charging INTEGER,network TEXT,gps_enabled INTEGER,is_mock INTEGER,source TEXT NOT NULL DEFAULT 'Native')");
    db.execSQL(
        "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT,device_key TEXT NOT NULL,type TEXT NOT NULL,occurred_at TEXT NOT NULL,lat REAL,lng REAL,details TEXT)");
    // The (device_key, id) indexes serve the per-key deletes in deleteForDeviceKey.
    db.execSQL("CREATE INDEX ix_points_key ON points(device_key, id)");
    db.execSQL("CREATE INDEX ix_events_key ON events(device_key, id)");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
