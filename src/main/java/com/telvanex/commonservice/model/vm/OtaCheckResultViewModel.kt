/*
 * Holds the latest OTA stage and its argument as LiveData, updated by the OTA flow through the
 * OtaUiFlowObserver callback.
 */
package com.telvanex.commonservice.model.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.modules.callbacks.ota.OtaUiFlowObserver
import com.telvanex.commonservice.utils.Logger

class OtaCheckResultViewModel : ViewModel(), OtaUiFlowObserver {

    private val _stageFlow = MutableLiveData<OtaStatus>()
    val stageFlow : LiveData<OtaStatus> = _stageFlow

    private val _arg = MutableLiveData<Any?>()
    val arg : LiveData<Any?> = _arg

    init {
        _stageFlow.value = OtaStatus.UNKNOWN
        _arg.value = null
    }

    override fun <T> onStageChange(stage: OtaStatus, arg: T?) {
        Logger.d("OtaManager", "onStageChange: $stage")
        // A null arg keeps the previous argument, and arg is set before the stage, so stageFlow
        // observers reading arg see the newest value.
        arg?.let { _arg.value = it }
        _stageFlow.value = stage
    }
}
