/*
 * Stores one content item as a Gson-serializable record extending BaseDbEntity. from() copies the
 * descriptive fields of a ContentData into this same object and returns it.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.content.ContentData

data class GoplayContentDbEntity(
        @SerializedName("_id")
        var _id:Long = 0,

        @SerializedName("cid")
        var cid: String? = null,

        @SerializedName("title")
        var title: String? = null,

        @SerializedName("contentType")
        var contentType: String? = null,

        @SerializedName("size")
        var size: String? = null,


        @SerializedName("url")
        var url:String? = null,


        @SerializedName("status")
        var status:String = "0",


        @SerializedName("hint")
        var hint:String = "0",

        @SerializedName("reason")
        var reason:String = "0"


) : BaseDbEntity(){
    fun from(info: ContentData):GoplayContentDbEntity{
        this.cid = info.cid
        this.title = info.title
        this.contentType = info.contentType
        // Size is kept as text through toString(). status, hint and reason are left alone here, so
        // they keep their "0" defaults or any earlier values.
        this.size = info.size.toString()
        this.url = info.url
        return this
    }
}
