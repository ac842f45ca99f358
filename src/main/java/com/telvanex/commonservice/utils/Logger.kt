/*
 * Sends every message to android.util.Log under one fixed tag, putting the caller's tag in
 * brackets before the message text.
 */
package com.telvanex.commonservice.utils

import android.util.Log

class Logger {
    companion object{
        private const val TAG: String = "CommonService"
        private const val DEBUG = true

        /**
         * The default tag gives a "[] " prefix, and a null tag prints as "[null]".
         */
        fun i(tag: String? = "", msg: String) {
            Log.i(TAG, "[$tag] $msg")
        }

        fun d(tag: String? = "", msg: String) {
            Log.d(TAG, "[$tag] $msg")
        }

        fun w(tag: String? = "", msg: String) {
            Log.w(TAG, "[$tag] $msg")
        }
        fun e(tag: String? = "", msg: String) {
            Log.e(TAG, "[$tag] $msg")
        }
    }
}
