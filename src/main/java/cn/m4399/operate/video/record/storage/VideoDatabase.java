/*
 * Keeps video records in one SQLite table and reads them back. Every public method opens the
 * database through open(), which creates the table if it is missing, does one statement and closes
 * the database in a finally block, so no connection outlives a call. Reads all go through query,
 * which sorts newest first by edit time and then by id. query turns each row into a VideoRecord
 * using the column order fixed in COLUMNS.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.Sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The video records in one SQLite table. Each call opens the database of the SDK's current
 * context, creating the table when it is missing, and closes it again. Values always go in as
 * parameters; only the fixed table name is part of the SQL text.
 */
class VideoDatabase {
    /**
     * The order matters: query reads the cursor by index, so 0 is id and 6 is edit_time, and a new
     * column must be added in both places.
     */
    private static final String[] COLUMNS = {"id", "path", "thumbnail", "duration", "type", "uid", "edit_time"};
    private final String name;
    private final String table;

    VideoDatabase(String name, String table) {
        this.name = name;
        this.table = table;
    }

    private SQLiteDatabase open() {
        // MODE_PRIVATE keeps the file readable only by this app. Because the database is opened
        // from the SDK's current context, that context must be set before any call.
        SQLiteDatabase db = Sdk.getContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        // This runs on every open, so the first call on a fresh install creates the table and
        // later calls leave it as it is.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " path TEXT, thumbnail TEXT, duration INTEGER, type INTEGER, uid TEXT, edit_time INTEGER)");
        return db;
    }

    /**
     * Stores the record and gives it the id of its row.
     */
    void insert(VideoRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.path);
        values.put("thumbnail", record.thumbnailPath);
        values.put("duration", record.duration);
        values.put("type", record.type);
        values.put("uid", record.uid);
        values.put("edit_time", record.editTime);
        SQLiteDatabase db = open();
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so a
            // failed insert leaves the record with id -1.
            record.id = db.insert(table, null, values);
        } finally {
            db.close();
        }
    }

    void delete(long id) {
        // The id is passed as a bound string argument; SQLite compares it against the INTEGER
        // column.
        deleteWhere("id = ?", String.valueOf(id));
    }

    void deleteByPath(String path) {
        deleteWhere("path = ?", path);
    }

    /**
     * The newest record of the file, or null.
     */
    VideoRecord queryByPath(String path) {
        // With the limit of "1" and the newest-first sort, this is the latest record for that path
        // when several share it.
        VideoRecord[] records = query("path = ?", new String[]{path}, "1");
        return records.length > 0 ? records[0] : null;
    }

    /**
     * The records of the type, newest first.
     */
    VideoRecord[] queryByType(int type) {
        return query("type = ?", new String[]{String.valueOf(type)}, null);
    }

    /**
     * The newest record alone, or none.
     */
    VideoRecord[] queryLatest() {
        // A null where clause matches every row, so this yields an array of length 0 or 1.
        return query(null, null, "1");
    }

    private void deleteWhere(String where, String arg) {
        SQLiteDatabase db = open();
        try {
            db.delete(table, where, new String[]{arg});
        } finally {
            db.close();
        }
    }

    private VideoRecord[] query(String where, String[] args, String limit) {
        List<VideoRecord> records = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            Cursor cursor = db.query(table, COLUMNS, where, args, null, null,
                    "edit_time DESC, id DESC", limit);
            try {
                while (cursor.moveToNext()) {
                    records.add(new VideoRecord(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getLong(3), cursor.getInt(4),
                            cursor.getString(5), cursor.getLong(6)));
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        // An empty array, never null, when nothing matched.
        return records.toArray(new VideoRecord[0]);
    }
}
