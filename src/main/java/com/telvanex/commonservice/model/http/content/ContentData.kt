/*
 * Holds one content item's metadata, which Gson fills from the JSON keys named in the annotations.
 */
package com.telvanex.commonservice.model.http.content

import com.google.gson.annotations.SerializedName

data class ContentData(
    @SerializedName("cid")
    var cid: String,
    @SerializedName("title")
    var title: String,
    @SerializedName("contentType")
    var contentType: String,
    @SerializedName("size")
    var size: Int,
    @SerializedName("url")
    var url: String
)
