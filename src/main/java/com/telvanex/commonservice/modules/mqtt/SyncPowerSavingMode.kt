/*
 * Fetches the power saving mode for the message's push id and, when the executor returns a
 * GetSavingModeRepo, writes its mode into the global settings under the key powerSavingMode.
 */
package com.telvanex.commonservice.modules.mqtt

import android.provider.Settings

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.power.GetSavingModeRepo
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

internal suspend fun syncPowerSavingMode(msg: BaseMessage<*>) {
    val service = RetrofitFactory.retrofit()
    val flowable = service.getPowerSavingMode(msg.data!!.xpPushId).flowable
    when (val response = XPHttpServiceExecutor.execute(msg.data!!.xpPushId, null, flowable)) {
        is GetSavingModeRepo -> {
            // Other response types skip this write, so the stored mode keeps its previous value.
            Settings.Global.putInt(BaseApplication.globalContext.contentResolver,
                "powerSavingMode", response.mode)
        }
    }
}
