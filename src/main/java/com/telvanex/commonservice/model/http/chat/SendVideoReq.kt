/*
 * Request body for a video: cover and video file ids, an integer duration and a receiver, whose
 * JSON keys are coverId, videoId, dur and userId.
 */
package com.telvanex.commonservice.model.http.chat

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class SendVideoReq(
    @SerializedName("coverId")
    val coverFid: String,

    @SerializedName("videoId")
    val videoFid: String,

    @SerializedName("dur")
    val dur: Int,

    @SerializedName("userId")
    val receiverId: String
) : BaseRequest()
