/*
 * Listener for four device state events; each comment names its trigger.
 */
package com.telvanex.commonservice.modules.callbacks

interface WatchStateChangeObserver {
    // 激活状态变化
    fun onActiveChange(activated: Boolean, id: String?, sim: Int)

    // 日期时间变化
    fun onTimeSet()

    // 启动完成 BOOT_COMPLETED
    fun onBootCompleted()

    // 初始化完成
    fun onInited()
}
