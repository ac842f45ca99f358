// Stand-in for the WatchCommonProvider (content://com.telvanex.WatchCommonProvider) of the watch's ROM apps.
package com.telvanex.stubs.providers

import android.net.Uri

/**
 * Tables weather, step, ringtones, apn (row id _id), music (row id musicId), alarm and silent (row id
 * alarmId), each at <table> and <table>/<id>. content/<n> queries the ringtones rows whose contentType
 * is the n-th GoplayContentManager.ContentType: 0 Ringtone, 1 Watchface, 2 WatchFaceLocal; it can only
 * be queried.
 */
class WatchCommonProvider : StandInProvider(AUTHORITY, mapOf(
    "weather" to listOf("_id"),
    "music" to listOf("musicId"),
    "step" to listOf("_id"),
    "alarm" to listOf("alarmId"),
    "silent" to listOf("alarmId"),
    "ringtones" to listOf("_id", "cid", "contentType"),
    "apn" to listOf("_id")
)) {

    /** Weather rows are the days from today: _id 0, 1, 2 … */
    override val keyedFromZero = setOf("weather")

    override fun target(uri: Uri): Target? {
        val seg = uri.pathSegments
        if (seg.size != 2 || seg[0] != "content") return super.target(uri)
        val type = seg[1].toIntOrNull()?.let { CONTENT_TYPES.getOrNull(it) } ?: return null
        return Target("ringtones", "${q("contentType")} = ?", arrayOf(type), queryOnly = true)
    }

    companion object {
        const val AUTHORITY = "com.telvanex.WatchCommonProvider"
        private val CONTENT_TYPES = listOf("Ringtone", "Watchface", "WatchFaceLocal")
    }
}
