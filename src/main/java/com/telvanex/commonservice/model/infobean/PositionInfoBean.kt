/*
 * Holds the last CID, step and report time values, each defaulting to zero.
 */
package com.telvanex.commonservice.model.infobean

data class PositionInfoBean (
        var lastCID: Int = 0,
        var lastStep: Int = 0,
        var lastReportTime: Long = 0
)
