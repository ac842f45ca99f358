/*
 * Opens the SQLite database behind UpdatePackageCache and, on first creation, builds its one table
 * from the cache's table name and its parallel column-name and column-type arrays.
 */
package com.quatelix.ota.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CacheDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "RS_FW_UP_DB";

	public CacheDbHelper(UpdatePackageCache owner, Context context) {
		// The schema version is 1, and onUpgrade runs only when this number is higher than the
		// stored version.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getTableCreateString(UpdatePackageCache.TABLE_NAME,
				UpdatePackageCache.TABLE_COLUMN_NAMES,
				UpdatePackageCache.TABLE_COLUMN_TYPES));
	}

	public String getTableCreateString(String tableName,
			String[] columnNames, String[] columnTypes) {
		StringBuffer ret = new StringBuffer();
		ret.append("CREATE TABLE ");
		ret.append(tableName);
		ret.append("(");

		// columnTypes must be at least as long as columnNames, because both arrays are read at the
		// same index i.
		int len = columnNames.length;
		for (int i = 0; i < len; ++i) {
			ret.append(columnNames[i]);
			ret.append(" ");
			ret.append(columnTypes[i]);
			ret.append(",");
		}
		// Removes the comma after the last column, so {id, record} with their two types yields
		// CREATE TABLE RS_FW_UP_DB_CACHE(id INTEGER PRIMARY KEY,record BLOB);.
		ret.deleteCharAt(ret.length() - 1);
		ret.append(");");
		return ret.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
