/*
 * Gson maps the "data" array to EmojiInfo entries; updatedTm arrives as a String here.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetEmojiListRepo(
    @SerializedName("data") val data: List<EmojiInfo>,
    @SerializedName("updatedTm") val updatedTm: String
) : BaseResponse<GetEmojiListRepo>()
