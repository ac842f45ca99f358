/*
 * Gson request body carrying one required, non-null "code" string field.
 */
package com.telvanex.commonservice.model.http.friend

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class FriendAddReq(@SerializedName("code") val code: String) : BaseRequest()
