// Stand-in for the WatchContactProvider (content://com.telvanex.WatchContactProvider) of the watch's ROM apps.
package com.telvanex.stubs.providers

import android.content.ContentValues
import android.net.Uri
import org.json.JSONObject

/**
 * Table contact (ContactDbEntity), at contact and contact/<_id>. An update on contact_multi applies a
 * whole diff: each key of its ContentValues is a contact's JSON, each value "insert", "update" or
 * "delete" (update and delete find the row by the JSON's _id). Returns the number of rows changed.
 */
class WatchContactProvider : StandInProvider(AUTHORITY, mapOf("contact" to listOf("_id", "id", "userId"))) {

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (uri.pathSegments != listOf("contact_multi")) return super.update(uri, values, selection, selectionArgs)
        val diff = values ?: return 0
        var changed = 0
        diff.keySet().forEach { json ->
            val row = JSONObject(json)
            val cv = ContentValues()
            row.keys().forEach { if (row.isNull(it)) cv.putNull(it) else cv.put(it, row.get(it).toString()) }
            val byId = arrayOf(row.optString("_id"))
            changed += when (diff.getAsString(json)) {
                "insert" -> { notify("contact", insertRow("contact", cv)); 1 }
                "update" -> updateRows("contact", cv, "${q("_id")} = ?", byId)
                "delete" -> deleteRows("contact", "${q("_id")} = ?", byId)
                else -> 0
            }
        }
        return changed
    }

    companion object {
        const val AUTHORITY = "com.telvanex.WatchContactProvider"
    }
}
