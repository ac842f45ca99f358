/*
 * Gson-mapped routing and identity fields of a push, with a generic payload of type T carried in
 * mData.
 */
package com.telvanex.commonservice.model.mqtt

import com.google.gson.annotations.SerializedName

/**
 * Eight fields have no default, so callers must supply them; mData has no SerializedName, so Gson
 * reads and writes it under the key mData.
 */
open class PushData<T>(
    @SerializedName(value = "xpVersion")
    var xpVersion: String,

    @SerializedName(value = "xpSrc")
    var xpSrc: String,

    @SerializedName(value = "xpDest")
    var xpDest: String,

    @SerializedName(value = "xpEt")
    var xpEt: String,

    @SerializedName(value = "xpLang")
    var xpLang: String? = null,

    @SerializedName(value = "xpTid")
    var xpTid: String,

    @SerializedName(value = "xpTm")
    var xpTm: String,

    @SerializedName(value = "xpCb")
    var xpCb: String? = null,

    @SerializedName(value = "xpPushId")
    var xpPushId: String,

    @SerializedName(value = "msgId")
    var msgId: String? = null,

    @SerializedName(value = "msgIds")
    var msgIds: ArrayList<String>? = null,

    @SerializedName(value = "cid")
    var cid: String? = null,

    var mData: T? = null
)
