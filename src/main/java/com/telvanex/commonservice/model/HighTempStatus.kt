package com.telvanex.commonservice.model

/**
 * The watch's high-temperature protection; its ordinal is reported as PercentReq.protection.
 */
enum class HighTempStatus {
    OFF,
    DISABLE,
    SHUTDOWN
}
