package com.elvivik.smsgateway.rest.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's SMS store, the system telephony provider behind content://sms,
 * content://mms and content://mms-sms, which Robolectric does not have. One in-memory SQLite
 * database, registered for the authorities sms, mms and mms-sms by {@link Phone#setUp()}.
 */
public class SmsStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " body TEXT, type INTEGER, date INTEGER, date_sent INTEGER)");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, msg_box INTEGER,"
                + " date INTEGER)");
        db.execSQL("CREATE VIEW conversations AS SELECT thread_id AS _id, MAX(date) AS date, COUNT(*) AS message_count"
                + " FROM (SELECT thread_id, date FROM sms UNION ALL SELECT thread_id, date FROM mms) GROUP BY thread_id");
        return true;
    }

    /** content://sms and content://mms are their tables; content://mms-sms/conversations is the view. */
    private String table(Uri uri) {
        return "mms-sms".equals(uri.getAuthority()) ? "conversations" : uri.getAuthority();
    }

    /** The sort order may carry LIMIT and OFFSET, as the telephony provider allows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** An SMS without a thread_id joins the thread of its address, or a new thread. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("thread_id")) {
            row.put("thread_id", DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?),"
                            + " (SELECT IFNULL(MAX(_id), 0) + 1 FROM conversations))",
                    new String[]{row.getAsString("address")}));
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
