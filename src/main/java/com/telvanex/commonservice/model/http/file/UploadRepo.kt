/*
 * Gson response model whose single field maps the JSON key "fid".
 */
package com.telvanex.commonservice.model.http.file

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseResponse

data class UploadRepo(@SerializedName("fid") val fid: String) : BaseResponse<UploadRepo>()
