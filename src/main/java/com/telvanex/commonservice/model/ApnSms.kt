/*
 * Carries id, pkg and data strings from same-named JSON keys; none has a default value.
 */
package com.telvanex.commonservice.model

import com.google.gson.annotations.SerializedName

data class ApnSms(
    @SerializedName("id")
    val id: String,

    @SerializedName("pkg")
    val pkg: String,

    @SerializedName("data")
    val data: String
)
