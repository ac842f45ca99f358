/*
 * Gson maps the init reply, which carries a server IP and Int port, an API key and secret, a
 * further secret with its Long expire time, and a Long tm.
 */
package com.telvanex.commonservice.model.http

import com.google.gson.annotations.SerializedName

/**
 * The awsIot properties group the AWS IoT connection settings: IP, port, topic, region, client id,
 * keep-alive seconds, and CA certificate, client certificate and client private key text. Each
 * JSON key matches its property name, and the class extends BaseResponse typed with itself, like
 * the other replies.
 */
data class InitRepo(
    @SerializedName("serverIP") val serverIP: String,
    @SerializedName("serverPort") val serverPort: Int,
    @SerializedName("apiKey") val apiKey: String,
    @SerializedName("apiSecret") val apiSecret: String,
    @SerializedName("secret") val secret: String,
    @SerializedName("secretExpireTm") val secretExpireTm: Long,
    @SerializedName("awsIotIP") val awsIotIP: String,
    @SerializedName("awsIotPort") val awsIotPort: Int,
    @SerializedName("awsIotTopic") val awsIotTopic: String,
    @SerializedName("awsIotRegion") val awsIotRegion: String,
    @SerializedName("awsIotClientId") val awsIotClientId: String,
    @SerializedName("awsIotKeepAliveSec") val awsIotKeepAliveSec: Int,
    @SerializedName("awsIotCaCert") val awsIotCaCert: String,
    @SerializedName("awsIotCliCert") val awsIotCliCert: String,
    @SerializedName("awsIotCliPriv") val awsIotCliPriv: String,
    @SerializedName("tm") val tm: Long
) : BaseResponse<InitRepo>()
