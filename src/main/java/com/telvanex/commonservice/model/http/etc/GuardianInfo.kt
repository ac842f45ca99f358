/*
 * Holds one guardian record for GetGuardiansRepo, and every field is a String.
 */
package com.telvanex.commonservice.model.http.etc

import com.google.gson.annotations.SerializedName

/**
 * Renaming a property keeps the wire format, since each annotation fixes the JSON key.
 */
data class GuardianInfo(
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
    val sim: String
)
