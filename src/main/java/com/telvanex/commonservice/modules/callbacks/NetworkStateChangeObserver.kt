package com.telvanex.commonservice.modules.callbacks

import com.telvanex.commonservice.model.NetworkType

/**
 * 网络状态变化观察者
 */
interface NetworkStateChangeObserver {

    /**
     * 网络连接时调用
     */
    fun onNetConnected(networkType: NetworkType)

    /**
     * 网络断开时调用
     */
    fun onNetDisconnected()

}
