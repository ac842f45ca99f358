/*
 * Holds one contact as a Gson-serializable record extending BaseDbEntity and fills it from an HTTP
 * ContactInfo. from() copies eight fields into this same object and returns it, so a call can
 * follow the constructor directly. Fields it does not copy (_id, rate, unRead and profilePath)
 * keep whatever values they already had.
 */
package com.telvanex.commonservice.model.database

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.http.ContactInfo

/**
 * Every property is a var with a default, so an empty instance can be built and filled later; rate
 * and unRead are non-null strings that start at "0".
 */
data class ContactDbEntity(
        @SerializedName("_id")
        var _id: Long? = null,
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("userId")
        var userId: String? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("profile")
        var profile: String? = null,
        @SerializedName("phoneNumber")
        var phoneNumber: String? = null,
        @SerializedName("countryPN")
        var countryPN: String? = null,
        @SerializedName("sim")
        var sim: String? = null,
        @SerializedName("type")
        var type: String? = null,
        @SerializedName("rate")
        var rate: String = "0",
        @SerializedName("unRead")
        var unRead: String = "0",

        @SerializedName("profilePath")
        var profilePath: String? = null
) : BaseDbEntity() {
    fun from(info: ContactInfo): ContactDbEntity {
        this.id = info.id
        this.userId = info.userId
        this.name = info.name
        this.profile = info.profile
        this.phoneNumber = info.phoneNumber
        this.countryPN = info.countryPN
        this.sim = info.sim
        this.type = info.type

        return this
    }

}
