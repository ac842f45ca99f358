/*
 * Announces each OTA stage change, with optional data of any type.
 */
package com.telvanex.commonservice.modules.callbacks.ota

import com.telvanex.commonservice.modules.OtaStatus

interface OtaUiFlowObserver {

    fun <T> onStageChange(status: OtaStatus, data: T?)
}
