/*
 * Kinds of network connection: none, Wi-Fi, each cellular generation, or unknown.
 */
package com.telvanex.commonservice.model

enum class NetworkType {
    NETWORK_NO,
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_5G,
    NETWORK_UNKNOWN
}
