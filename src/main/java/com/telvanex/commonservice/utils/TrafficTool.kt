/*
 * Writes the device's network traffic counters since boot to the warning log as one multi-line
 * block, with received and sent figures, each split into total and mobile.
 */
package com.telvanex.commonservice.utils

import android.net.TrafficStats

object TrafficTool {
    fun printTrafficStats() {
        // Byte counts are integer-divided to whole kilobytes, so 1535 bytes shows as 1. An
        // unsupported counter's -1 also shows as 0, while packet counts print raw.
        val rx = "rx -- {" +
                "\n\tTotalRxBytes : ${TrafficStats.getTotalRxBytes() / 1024L}" +
                "\n\tTotalRxPackets : ${TrafficStats.getTotalRxPackets()}" +
                "\n\tMobileRxBytes : ${TrafficStats.getMobileRxBytes() / 1024L}" +
                "\n\tMobileRxPackets : ${TrafficStats.getMobileRxPackets()}" +
                "\n}"
        val tx = "tx -- {" +
                "\n\tTotalTxBytes : ${TrafficStats.getTotalTxBytes() / 1024L}" +
                "\n\tTotalTxPackets : ${TrafficStats.getTotalTxPackets()}" +
                "\n\tMobileTxBytes : ${TrafficStats.getMobileTxBytes() / 1024L}" +
                "\n\tMobileTxPackets : ${TrafficStats.getMobileTxPackets()}" +
                "\n}"
        Logger.w("LocalReceiver", "\n${rx}\n${tx}")
    }
}
