package com.telvanex.commonservice.modules.mqtt

import android.provider.Settings
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.etc.GetXCoinRepo
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

suspend fun fetchXCoin(msg: BaseMessage<*>) {
    val pushId = msg.data!!.xpPushId
    val response = XPHttpServiceExecutor.execute(
        pushId,
        null,
        FlowableFactory.getFlowable(
            "/v2/etc/coin/count",
            null, pushId
        )
    )
    // Any response that is not a GetXCoinRepo, including null, is only logged and leaves the
    // stored xcoin value unchanged.
    if (response is GetXCoinRepo) {
        // Settings.Global writes need the WRITE_SECURE_SETTINGS permission.
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "xcoin", response.coin)
    } else {
        Logger.i("executePosition","getXCoinRepo error")
    }
}
