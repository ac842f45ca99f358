/*
 * Response whose payload is a string list under key list; BaseResponse is typed with this class
 * itself.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class MultiPositionRepo(
    @SerializedName("list")
    val list:ArrayList<String>
):BaseResponse<MultiPositionRepo>()
