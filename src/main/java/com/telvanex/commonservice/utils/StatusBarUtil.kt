package com.telvanex.commonservice.utils

import android.annotation.SuppressLint
import android.app.StatusBarManager
import android.content.Context
import com.telvanex.commonservice.BaseApplication

object StatusBarUtil {
    private const val TAG = "StatusBarUtil"

    /**
     * Disables or re-enables pulling down the status bar (STATUS_BAR, a system app's permission).
     */
    @SuppressLint("WrongConstant")
    fun setStatusBarDisable(disable: Boolean) {
        try {
            val sbm = BaseApplication.getGlobalContext().getSystemService(Context.STATUS_BAR_SERVICE) as StatusBarManager
            sbm.disable(if (disable) StatusBarManager.DISABLE_EXPAND else StatusBarManager.DISABLE_NONE)
        } catch (e: Exception) {
            Logger.e(TAG, "setStatusBarDisable: $e")
        }
    }
}
