/*
 * Updates the stored state of the messages listed in a push message. It asks the server for their
 * states, passing the push's xpPushId to both the executor and the flowable. Each returned message
 * that is found locally by msgId gets its state, create and update values copied and its
 * localState derived before it is saved. Messages missing from the database are skipped.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.http.chat.GetMsgStateRepo
import com.telvanex.commonservice.model.http.chat.GetMsgStateReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

internal class MsgStateRefresh(private val pushMsg: BaseMessage<*>) {
    suspend fun run() {
        // If data or msgIds is null, this throws.
        val request = GetMsgStateReq(pushMsg.data!!.msgIds!!)
        val response = XPHttpServiceExecutor.execute(
            pushMsg.data!!.xpPushId,
            request,
            FlowableFactory.getFlowable("/v2/chat/msg/state", request, pushMsg.data!!.xpPushId)
        )
        // Any other ckError leaves the database unchanged.
        if (response.ckError == "S000001") {
            response as GetMsgStateRepo
            response.data.forEach { info ->
                DatabaseManager.queryChatMsgByMsgId(info.msgId)?.also { entity ->
                    entity.state = info.state.toString()
                    entity.create = info.create.toString()
                    entity.update = info.update.toString()
                    // map the server state to the local state
                    entity.localState = when (info.state) {
                        1 -> "3"
                        2 -> "1"
                        3 -> "4"
                        else -> "99"
                    }
                    DatabaseManager.updateChatMsg(entity)
                }
            }
        }
    }
}
