/*
 * Generic response envelope in which Gson fills ckTid, ckError and ckMessage from their keys.
 * mData has no @SerializedName, so Gson maps it under its own field name.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.utils.Logger

open class BaseResponse<T>(
        @SerializedName("ckTid")
        var ckTid: String? = "",
        @SerializedName("ckError")
        var ckError: String? = "E000001",
        @SerializedName("ckMessage")
        var ckMessage: String? = "Failure. Failure not specifically defined.",
        var mData: T? = null
) {
    override fun toString(): String {
        return "BaseModel(ckTid=$ckTid, ckError=$ckError, ckMessage='$ckMessage')"
    }

    companion object {
        /**
         * Builds a failure response from a throwable: ckError keeps its default code, ckMessage
         * becomes the error's message (possibly null), and the full stack trace is logged.
         */
        fun <T> unknownError(error: Throwable): BaseResponse<T> {
            var baseModel = BaseResponse<T>()
            baseModel.ckMessage = error.message

            Logger.e("BaseResponse", "unknownError: ${error.stackTraceToString()}")
            return baseModel
        }
    }
}
