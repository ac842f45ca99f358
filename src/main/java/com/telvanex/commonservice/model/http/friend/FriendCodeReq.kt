/*
 * Gson request body holding one non-null "code" string, shaped like FriendAddReq.
 */
package com.telvanex.commonservice.model.http.friend

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.BaseRequest

data class FriendCodeReq(@SerializedName("code") val code: String) : BaseRequest()
