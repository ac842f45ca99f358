/*
 * Request body batching several CombainPositionReq entries into one list sent under the key list.
 */
package com.telvanex.commonservice.model.http.location

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class MultiPositionReq(
    @SerializedName("list")
    val list:ArrayList<CombainPositionReq>
):BaseRequest()
