/*
 * Formats the current time in the default time zone as an English day, date, 24-hour time and
 * zone.
 */
package com.telvanex.commonservice.utils

import android.icu.text.SimpleDateFormat
import java.util.Locale

object DateTimeUtil {
    fun getDateTime(): String {
        val formatDate = SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss z", Locale.ENGLISH)
        val date = System.currentTimeMillis()
        return formatDate.format(date)
    }
}
