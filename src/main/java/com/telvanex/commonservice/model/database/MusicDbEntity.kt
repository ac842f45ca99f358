/*
 * Holds one music entry as a Gson-serializable BaseDbEntity; path defaults to "1", the other
 * fields to null.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName

data class MusicDbEntity(
        @SerializedName("musicId") var musicId:Int? = null,
        @SerializedName("url") var url:String? = null,
        @SerializedName("path") var path:String = "1",
        @SerializedName("name") var name:String? = null
) : BaseDbEntity()
