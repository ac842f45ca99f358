package com.telvanex.commonservice.modules

enum class OtaStatus {
    /**
     * OtaManager never assigns UNKNOWN. Its status starts as CHECKING.
     */
    UNKNOWN,
    CHECKING,           // 检查中
    CHECK_SUCCESS,      // 发现新版本
    CHECK_FAIL,         // 检查失败
    NEED_WIFI,          // 需要WIFI
    DOWNLOADING,        // 下载中
    DOWNLOAD_SUCCESS,   // 下载完成
    DOWNLOAD_FAIL,      // 下载失败

}
