/*
 * Copies a flat JSON object into ContentValues, storing every value as a string, and maps the
 * current cursor row onto a T through a Gson JSON round trip.
 */
package com.telvanex.commonservice.utils

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.JsonObject

object ContentValuesConverter {
    fun toContentValues(raw: JsonObject): ContentValues {
        val cv = ContentValues()
        raw.keySet().forEach { key ->
            cv.put(key, raw.get(key).asString)
        }
        return cv
    }


    inline fun <reified T> fromDatabase(cursor: Cursor): T {
        val raw = HashMap<String, Any>()
        // Column 0 is read as a long and later columns as strings. Null columns are left out of
        // the JSON.
        raw[cursor.getColumnName(0)] = cursor.getLong(0)
        for (i in 1..(cursor.columnCount - 1)) {
            cursor.getString(i)?.let { raw[cursor.getColumnName(i)] = it }
        }
        return Gson().fromJson(Gson().toJson(raw), T::class.java)
    }
}
