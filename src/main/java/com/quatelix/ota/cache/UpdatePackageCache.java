/*
 * Stores a serialized RsFwUpdatePackage in a SQLite table through a process-wide instance, which
 * init must create before getInstance returns non-null. add deletes every row and then inserts the
 * package as a blob. getUpdateEntity reads the row with the lowest id and deserializes it.
 * openDatabase and closeDatabase reference-count one shared writable handle, opening it on first
 * use and closing it when the last user releases it.
 */
package com.quatelix.ota.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatelix.ota.common.SerializationUtil;
import com.quatelix.ota.main.RsFwUpdatePackage;

import java.util.concurrent.atomic.AtomicInteger;

public class UpdatePackageCache {
    private static final String ID = "id";
    private static final String DATA = "record";
    public static final String[] TABLE_COLUMN_NAMES = { ID, DATA };
    public static final String[] TABLE_COLUMN_TYPES = { "INTEGER PRIMARY KEY",
            "BLOB" };
    public static final String TABLE_NAME = "RS_FW_UP_DB_CACHE";

    private SQLiteDatabase database;

    /**
     * Number of current users of the handle: the database opens when the count goes from 0 to 1
     * and closes when it drops back to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private CacheDbHelper dbHelper = null;
    private static UpdatePackageCache INSTANCE = null;

    private UpdatePackageCache(Context context) {
        dbHelper = new CacheDbHelper(this, context);
    }

    public static UpdatePackageCache getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call creates the instance, and contexts passed to later calls are ignored.
     */
    public static void init(Context ctx) {
        if (INSTANCE == null)
            INSTANCE = new UpdatePackageCache(ctx);
    }

    /**
     * Returns the new row id, -1 if the insert fails, or 0 when updatePackage is null.
     */
    public synchronized long add(RsFwUpdatePackage updatePackage) {
        if (null == updatePackage) {
            return 0;
        }

        // Emptying the table first leaves the new package as the only row.
        clear();

        SQLiteDatabase database = openDatabase();
        long ret = database.insert(TABLE_NAME, null, toContentValues(updatePackage));
        closeDatabase();
        return ret;
    }

    public synchronized void clear() {
        openDatabase().delete(TABLE_NAME, null, null);
        closeDatabase();
    }

    private ContentValues toContentValues(RsFwUpdatePackage updatePackage) {
        ContentValues ret = new ContentValues();
        // Only the blob column is filled, so SQLite assigns the INTEGER PRIMARY KEY id.
        ret.put(DATA, SerializationUtil.toByteArray(updatePackage));
        return ret;
    }

    private synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    private synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    public RsFwUpdatePackage getUpdateEntity() {
        try {
            SQLiteDatabase database = openDatabase();
            // Ordering by id makes moveToFirst land on the row with the smallest id.
            Cursor cursor = database.query(TABLE_NAME, null, null, null, null,
                    null, ID);
            if (cursor.getCount() == 0) {
                cursor.close();
                closeDatabase();
                return null;
            }

            cursor.moveToFirst();
            RsFwUpdatePackage result = null;
            // Index 1 is the record blob, because a null column list returns the columns in
            // creation order: id, then record.
            Object record = SerializationUtil.toObject(cursor.getBlob(1));
            if (record != null) {
                result = (RsFwUpdatePackage) record;
            }

            cursor.close();
            closeDatabase();
            return result;
        } catch (Exception e) {
        }

        // Any exception, including a failed deserialization or cast, ends here and yields null.
        return null;
    }
}
