/*
 * Gson fills logId from the JSON key logId, and the class passes itself as BaseResponse's type
 * argument.
 */
package com.telvanex.commonservice.model.http.log

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class SaveLogRepo(
    @SerializedName("logId")
    val logId: String
) : BaseResponse<SaveLogRepo>()
