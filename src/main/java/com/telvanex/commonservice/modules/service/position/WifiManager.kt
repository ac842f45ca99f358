/*
 * Builds Wi-Fi access point lists for position lookup and joins networks through the platform
 * WifiManager. getWifiAps returns the current scan results if there are any. Otherwise it
 * registers a broadcast receiver, starts a scan and polls parseScanResults until scanStatus leaves
 * 0; the receiver, results appearing or a ten-second timer can each change it. scanStatus and
 * mReceiver are shared object state, so overlapping getWifiAps calls touch the same flag and
 * receiver. connect does not use the scan state; it builds a WifiConfiguration and enables it.
 */
package com.telvanex.commonservice.modules.service.position

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiConfiguration
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.location.WifiAPs
import com.telvanex.commonservice.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WifiManager {

    const val TAG: String = "Position-WifiScanManager"

    // 0 = scanning, 1 = results updated, 2 = results not updated, -1 = scan timed out
    var scanStatus = 0

    /**
     * Resolved lazily on first use, so BaseApplication.globalContext must be set before any method
     * here runs.
     */
    private val mWifiManager by lazy {
        BaseApplication.globalContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
    }

    private var mReceiver: WifiScanReceiver? = null
    /**
     * Sets scanStatus to 1 when the broadcast reports updated results and to 2 otherwise; either
     * value ends the polling loop in getWifiAps.
     */
    private class WifiScanReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                Logger.d(TAG, "onReceive ${intent.action}")
                // getBooleanExtra defaults to false, so a broadcast without the extra counts as
                // not updated (2).
                scanStatus = if (intent.getBooleanExtra(android.net.wifi.WifiManager.EXTRA_RESULTS_UPDATED, false) == true) {
                    1
                } else {
                    2
                }
            }
        }
    }



    /**
     * An empty securityType gives an open network with key management NONE, and any other value
     * uses WPA_PSK. SSID and password are wrapped in double quotes, the form WifiConfiguration
     * uses for plain-text values, and preSharedKey is set only for a non-empty password.
     */
    fun connect(ssid: String, password: String, securityType: String) {
        val config = WifiConfiguration()

        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        if (securityType.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.allowedAuthAlgorithms.clear()
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }
        config.status = WifiConfiguration.Status.ENABLED
        config.SSID = String.format("\"%s\"", ssid)
        if (password.isNotEmpty()) {
            config.preSharedKey = String.format("\"%s\"", password)
        }

        var id = -1
        val configuredNetworks = mWifiManager.configuredNetworks
        // When an equal configuration is already listed, id comes from config.networkId; otherwise
        // addNetwork supplies it, and -1 ends the method before anything is disconnected.
        if (configuredNetworks != null && configuredNetworks.contains(config)) {
            id = config.networkId
        } else {
            //新增
            id = mWifiManager.addNetwork(config)
        }
        Logger.d("getWifi", "id: $id")
        if (id == -1) {
            return
        }

        // Disconnects first, then enableNetwork with true enables this id and disables the other
        // configured networks.
        with(mWifiManager) {
            disconnect()
            enableNetwork(id, true)
        }
    }

    suspend fun getWifiAps(): ArrayList<WifiAPs> {
        // 如今列表
        var list: ArrayList<WifiAPs>
        list = parseScanResults()
        if (list.size > 0) {
            return list
        }
        scanStatus = 0
        registerReceiver()
        mWifiManager.startScan()
        Logger.d(TAG, "start scan")
        // Forces scanStatus to -1 after 10000 ms so the loop stops even without a broadcast; it is
        // cancelled once the loop ends.
        val timer = GlobalScope.launch {
            Logger.d(TAG, "start scan begin delay")
            delay(10000)
            Logger.d(TAG, "start scan end delay")
            scanStatus = -1
        }
        withContext(Dispatchers.Default) {
            // An empty read waits 1000 ms, and a non-empty read sets scanStatus to 1. With no
            // results and no broadcast this gives roughly ten passes before the timer ends it, and
            // whatever exists then is returned, possibly empty.
            do {
                list = parseScanResults()
                Logger.d(TAG, "WifiManager lopper $scanStatus")
                if (list.size == 0) {
                    delay(1000)
                } else {
                    scanStatus = 1
                }
                Logger.d(TAG, "WifiManager lopper 222 $scanStatus")
                list = parseScanResults()
            } while (scanStatus == 0)
            list = parseScanResults()
            scanStatus = 0
        }
        // Reset to 0 and drop the receiver so the next call registers a fresh one. The timer is
        // cancelled so it cannot end a later scan.
        timer.cancel()
        scanStatus = 0
        unregisterReceiver()
        return list
    }

    /**
     * Maps each scan result to WifiAPs, with BSSID as macAddr, timestamp as age, the derived
     * channel, and level in dBm as strength; no results give an empty list.
     */
    fun parseScanResults(): ArrayList<WifiAPs> {
        val aps = ArrayList<WifiAPs>()
        val scanResult = mWifiManager.scanResults
        Logger.d(TAG, "scanResult: ${scanResult.size}")
        if (scanResult.size > 0)  {
            scanResult.forEach {
                val bssid = it.BSSID
                val txTimestamp: Long = it.timestamp
                val channel = getChannelByFrequency(it.frequency)
                val dbm = it.level
                val apData = WifiAPs(
                    macAddr = bssid,
                    age = txTimestamp,
                    channel = channel,
                    strength = dbm
                )
                aps.add(apData)
            }
        }
        return aps
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        // SCAN_RESULTS_AVAILABLE_ACTION = "android.net.wifi.SCAN_RESULTS"; Broadcast 广播Wi-Fi AP结果准备好
        intentFilter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Registers only when no receiver is held, so repeated calls never register twice;
        // unregisterReceiver clears it so the next scan registers afresh.
        if (mReceiver==null) {
            mReceiver = WifiScanReceiver()
            BaseApplication.globalContext.registerReceiver(mReceiver, intentFilter)
        }
    }

    private fun unregisterReceiver() {
        mReceiver?.let {
            BaseApplication.globalContext.unregisterReceiver(it)
            mReceiver = null
        }
    }

    /**
     * Maps a centre frequency in MHz to a channel: 2.4 GHz channels 1–14 and 5 GHz channels
     * 149–165. For example 2437 gives 6, while an unlisted frequency such as 5180 gives -1.
     */
    private fun getChannelByFrequency(frequency: Int): Int {
        var channel = -1
        when (frequency) {
            2412 -> channel = 1
            2417 -> channel = 2
            2422 -> channel = 3
            2427 -> channel = 4
            2432 -> channel = 5
            2437 -> channel = 6
            2442 -> channel = 7
            2447 -> channel = 8
            2452 -> channel = 9
            2457 -> channel = 10
            2462 -> channel = 11
            2467 -> channel = 12
            2472 -> channel = 13
            2484 -> channel = 14
            5745 -> channel = 149
            5765 -> channel = 153
            5785 -> channel = 157
            5805 -> channel = 161
            5825 -> channel = 165
        }
        return channel
    }
}
