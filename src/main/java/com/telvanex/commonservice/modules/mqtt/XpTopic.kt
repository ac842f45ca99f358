/*
 * Receives payloads published on one AWS IoT MQTT topic, parses each into a BaseMessage with Gson
 * and routes it by its numeric event code. When the message carries an xpCb value, a push-callback
 * request with the push id is fired first in a background coroutine, and dispatch does not wait
 * for it. Most codes are then handed to XPMqttEventHandler or an HTTP executor inside GlobalScope
 * coroutines. Positioning, power, alarm, chat and content codes run directly on the thread that
 * delivered the message. Three codes are gated on WatchStateChangeImpl's activation flag, so their
 * work is dropped while the watch is not activated.
 */
package com.telvanex.commonservice.modules.mqtt

import android.provider.Settings
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.amazonaws.services.iot.client.AWSIotTopic
import com.google.gson.Gson
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.power.SetSavingModeReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.ChatMsgManager
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.goplay.BaseContentManager
import com.telvanex.commonservice.modules.goplay.GoplayContentManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.modules.http.TokenManager
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.WatchPowerHelper
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Topic name and QoS go unchanged to AWSIotTopic, and incoming messages for this topic arrive
 * through onMessage.
 */
class XpTopic constructor(topic: String, qos: AWSIotQos) : AWSIotTopic(topic, qos) {
    /**
     * Runs once per delivered message. The base implementation runs first, then the raw payload is
     * logged under the AwsIotManager tag before parsing.
     */
    override fun onMessage(message: AWSIotMessage?) {
        super.onMessage(message)
        Logger.d("AwsIotManager", message?.stringPayload ?: "null message")
        val baseMessage = Gson().fromJson(message!!.stringPayload, BaseMessage::class.java)
        //push callback
        if (baseMessage.data!!.xpCb != null) {
            Logger.d("AwsIotManager", "xpCb not empty : ${baseMessage.data!!.xpCb}")
            // The callback call is subscribed on the io scheduler and its success result is
            // ignored. A failure only logs a warning, so it never stops the event below from being
            // handled.
            GlobalScope.launch {
                RetrofitFactory.retrofit().pushCallback(
                    baseMessage.data!!.xpPushId
                ).flowable
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        //no work
                    }, { throwable -> Logger.w("HttpServiceExecutor-reportPushCallback", "error -> ${throwable.message}") })
            }
        }
        // Codes not listed here fall through the when without any action. Where a branch launches
        // a coroutine, onMessage returns before that work finishes, so work from consecutive
        // messages can complete in any order.
        when (baseMessage.data!!.xpEt.toInt()) {
            //定位
            1000 -> Position().executePosition(baseMessage.data!!.xpPushId, Position.MODE_ONCE)
            1020 -> GlobalScope.launch { XPMqttEventHandler.handleEvent1020(baseMessage) }
            1030 -> GlobalScope.launch { XPMqttEventHandler.handleEvent1030(baseMessage) }
            1040 -> GlobalScope.launch { XPMqttEventHandler.handleEvent1040() }
            1050 -> GlobalScope.launch { XPMqttEventHandler.handleEvent1050(baseMessage) }
            // The activation flag is read here, when the message arrives, not inside the
            // coroutine. If the watch is not activated, the event is ignored; the same applies to
            // 1070 and 1120.
            1060 -> if (WatchStateChangeImpl.watchBaseInfo.activated) GlobalScope.launch { XPMqttEventHandler.handleEvent1060(baseMessage) }
            1070 -> if (WatchStateChangeImpl.watchBaseInfo.activated) GlobalScope.launch { XPMqttEventHandler.handleEvent1070() }
            // 关机
            1080 -> WatchPowerHelper.doShutdown()
            // 重启
            1090 -> WatchPowerHelper.doReboot()
            // 闹钟
            1100 -> XPAlarmManager.checkAlarm(baseMessage.data!!.xpPushId)
            // 静默闹钟
            1110 -> XPAlarmManager.checkSilentAlarm(baseMessage.data!!.xpPushId)
            1120 -> if (WatchStateChangeImpl.watchBaseInfo.activated)  GlobalScope.launch { XPMqttEventHandler.handleEvent1120(baseMessage) }
            // 更新聊天MSG
            1150 -> ChatMsgManager.updateMsg(baseMessage)
            // 查询聊天MSG的状态
            1160 -> ChatMsgManager.getMsgState(baseMessage)
            // 删除某条消息
            1170 -> ChatMsgManager.deleteMsgFromPush(baseMessage)

            1220 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1220(baseMessage)
            }
            // 更新省电模式状态
            1230 -> GlobalScope.launch {
                // The request carries the power-saving mode the watch is in (the global setting) as read when the coroutine runs.
                val request = SetSavingModeReq(Settings.Global.getInt(BaseApplication.getGlobalContext().contentResolver, "powerSavingMode", 0))
                // The same push id is given to the executor and to the flowable that posts the
                // mode, so both are tied to one push.
                val pushId = baseMessage.data!!.xpPushId
                XPHttpServiceExecutor.execute(
                    pushId = pushId,
                    request = request,
                    flowable = FlowableFactory.getFlowable(
                        "/v2/mode/power/saving/info",
                        requestBody = request,
                        pushId = pushId
                    )
                )
            }
            // 更新APN列表
            1240 -> GlobalScope.launch {
                // No request object is passed here. The push id goes both to the executor and to
                // the getApnList call.
                XPHttpServiceExecutor.execute(
                    pushId = baseMessage.data!!.xpPushId,
                    request = null,
                    flowable = RetrofitFactory.retrofit().getApnList(baseMessage.data!!.xpPushId).flowable
                )
            }
            // 刷新tokn
            1250 -> GlobalScope.launch {
                TokenManager.refreshToken(baseMessage.data!!.xpPushId)
            }
            1260 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1260(baseMessage)
            }
            1280 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1280(baseMessage)
            }
            1290 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1290(baseMessage)
            }
            1300 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1300(baseMessage)
            }
            1310 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1310(baseMessage)
            }
            1330 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1330(baseMessage)
            }
            1360 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1360(baseMessage)
            }
            // Runs synchronously: every stored content row whose cid matches the message's cid is
            // checked before the content is fetched again.
            1500 -> {
                DatabaseManager.queryContents().forEach {
                    if (it.cid == baseMessage.data!!.cid) {
                        // For example, a matching row whose status equals DOWNLOADED's ordinal as
                        // text makes this return leave onMessage itself, so getContentInfo is
                        // never called. A matching row in any other status is deleted, and the
                        // loop continues.
                        if (it.status == BaseContentManager.STATUS.DOWNLOADED.ordinal.toString())
                            return
                        else
                            DatabaseManager.deleteContent(it)
                    }
                }
                // Reached only when no matching row was already downloaded; null is passed as the
                // second argument.
                GoplayContentManager.getContentInfo(baseMessage, null)
            }
            1510 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1510(baseMessage)
            }
            1550 -> GlobalScope.launch {
                XPMqttEventHandler.handleEvent1550(baseMessage)
            }
        }
    }
}
