/*
 * Gson-mapped emoji entry that links an id and a keyword to a url.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class EmojiInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("keyword")
    val keyword: String,
    @SerializedName("url")
    val url: String,
)
