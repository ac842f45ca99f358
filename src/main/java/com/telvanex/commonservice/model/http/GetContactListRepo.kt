/*
 * Gson maps the reply's JSON "data" array into ContactInfo entries.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class GetContactListRepo(
    @SerializedName("data") val data: List<ContactInfo>
) : BaseResponse<GetContactListRepo>()
