/*
 * Describes one APN entry whose fields map to JSON keys through Gson. Every field is a string
 * defaulting to empty, so an absent key leaves an empty value rather than null. Entries are built
 * either from JSON or from a positional string list through toApnData.
 */
package com.telvanex.commonservice.model

import com.google.gson.annotations.SerializedName
import com.telvanex.commonservice.model.database.BaseDbEntity

/**
 * The var properties let toApnData fill a default instance one field at a time; the generated
 * equals and hashCode cover only these constructor properties.
 */
data class ApnData(
    @SerializedName("name")
    var name: String = "",

    @SerializedName("mcc")
    var mcc: String = "",

    @SerializedName("mnc")
    var mnc: String = "",

    @SerializedName("apn")
    var apn: String = "",

    @SerializedName("user")
    var username: String = "",

    @SerializedName("password")
    var password: String = "",

    @SerializedName("proxy")
    var proxy: String = "",

    @SerializedName("port")
    var port: String = "",

    @SerializedName("server")
    var server: String = "",

    @SerializedName("mmsc")
    var mmsc: String = "",

    @SerializedName("mmsproxy")
    var mmsProxy: String = "",

    @SerializedName("mmsport")
    var mmsPort: String = "",

    @SerializedName("authtype")
    var authType: String = "",

    @SerializedName("type")
    var apnType: String = "",

    @SerializedName("protocol")
    var apnProtocol: String = "",

    @SerializedName("roaming_protocol")
    var apnRoamingProtocol: String = "",

    @SerializedName("bearer")
    var bearer: String = "",

    @SerializedName("mvno_type")
    var mvnoType: String = "",

    @SerializedName("mvno_match_data")
    var mvnoValue: String = ""
) : BaseDbEntity() {
    // Builds a new entry from positional values; the MVNO fields keep their defaults.
    fun toApnData(list: List<String>): ApnData {
        // Fills a fresh instance, so the receiver's own values play no part and stay unchanged.
        val apnData = ApnData()
        // Indices 0 to 16 follow the constructor order; a list under 17 elements throws
        // IndexOutOfBoundsException, and later elements are ignored.
        apnData.name = list[0]
        apnData.mcc = list[1]
        apnData.mnc = list[2]
        apnData.apn = list[3]
        apnData.username = list[4]
        apnData.password = list[5]
        apnData.proxy = list[6]
        apnData.port = list[7]
        apnData.server = list[8]
        apnData.mmsc = list[9]
        apnData.mmsProxy = list[10]
        apnData.mmsPort = list[11]
        apnData.authType = list[12]
        apnData.apnType = list[13]
        apnData.apnProtocol = list[14]
        apnData.apnRoamingProtocol = list[15]
        apnData.bearer = list[16]
        return apnData
    }
}
