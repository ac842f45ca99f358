/*
 * Gson-mapped contact record whose fields are all Kotlin non-null Strings, though Gson can still
 * leave a field null when its key is missing from the JSON.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

data class ContactInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("profile")
    val profile: String,
    @SerializedName("phoneNumber")
    val phoneNumber: String,
    @SerializedName("countryPN")
    val countryPN: String,
    @SerializedName("sim")
    val sim: String,
    @SerializedName("type")
    val type: String
)
