package com.telvanex.commonservice.utils

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.NetworkType

object NetworkUtil {
    /**
     * The type of the active network, NETWORK_NO when none is connected.
     */
    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType {
        val cm = BaseApplication.getGlobalContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info == null || !info.isConnected) return NetworkType.NETWORK_NO
        if (info.type == ConnectivityManager.TYPE_WIFI) return NetworkType.NETWORK_WIFI
        if (info.type != ConnectivityManager.TYPE_MOBILE) return NetworkType.NETWORK_UNKNOWN
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.NETWORK_2G
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.NETWORK_3G
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.NETWORK_4G
            TelephonyManager.NETWORK_TYPE_NR -> NetworkType.NETWORK_5G
            else -> NetworkType.NETWORK_UNKNOWN
        }
    }
}
