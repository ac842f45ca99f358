/*
 * A singleton receiver turns connectivity broadcasts into calls on registered observers. It reads
 * the current type through NetworkUtil rather than the intent. NETWORK_NO triggers
 * onNetDisconnected, and any other type triggers onNetConnected.
 */
package com.telvanex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.utils.NetworkUtil

/**
 * 网络状态变化广播接收者
 */
object NetStateChangeReceiver : BroadcastReceiver() {

    /**
     * Shared for the object's lifetime; registerObserver keeps each observer in it at most once.
     */
    private val mObservers by lazy { mutableListOf<NetworkStateChangeObserver>() }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered to this receiver are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            val networkType = NetworkUtil.getNetworkType()
            Log.i(NetStateChangeReceiver::class.java.simpleName, networkType.toString())
            notifyObservers(networkType)
        }
    }

    /**
     * 通知观察者
     */
    private fun notifyObservers(networkType: NetworkType) {
        if (networkType == NetworkType.NETWORK_NO) {
            for (observer in mObservers) {
                observer.onNetDisconnected()
            }
        } else {
            for (observer in mObservers) {
                observer.onNetConnected(networkType)
            }
        }
    }

    /**
     * 注册网络状态改变观察者
     */
    fun registerObserver(observer: NetworkStateChangeObserver?) {
        // A null observer is silently ignored.
        observer ?: return
        if (!mObservers.contains(observer)) {
            mObservers.add(observer)
        }
    }

    /**
     * 清除注册的观察者
     */
    fun unRegisterObserver(observer: NetworkStateChangeObserver?) {
        observer ?: return
        // Removing an observer that was never registered changes nothing.
        mObservers.remove(observer)
    }

}
