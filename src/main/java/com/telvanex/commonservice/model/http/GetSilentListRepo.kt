/*
 * Gson maps the reply's JSON "data" array into SilentInfo entries.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetSilentListRepo(
    @SerializedName("data") val data: List<SilentInfo>
) : BaseResponse<GetSilentListRepo>()
