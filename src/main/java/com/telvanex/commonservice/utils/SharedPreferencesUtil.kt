/*
 * Persists one integer, lastSysStep, in a private preferences file named status, reading 0 when it
 * was never written.
 */
package com.telvanex.commonservice.utils

import android.content.Context
import android.content.SharedPreferences
import com.telvanex.commonservice.BaseApplication

object SharedPreferencesUtil {
    private val sp: SharedPreferences = BaseApplication.globalContext.getSharedPreferences("status", Context.MODE_PRIVATE)
    /**
     * Every setter shares this one editor, and apply writes asynchronously.
     */
    private val editor: SharedPreferences.Editor = sp.edit()

    fun  getLastSysStep(): Int {
        return sp.getInt("lastSysStep", 0)
    }

    fun setLastSysStep(lastSysStep: Int) {
        editor.putInt("lastSysStep", lastSysStep)
        editor.apply()
    }

}
