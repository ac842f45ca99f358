/*
 * Requests the contact list for the message's push id and, when the executor returns a
 * GetContactListRepo, passes it to DatabaseManager.updateContact.
 */
package com.telvanex.commonservice.modules.mqtt

import com.telvanex.commonservice.model.http.GetContactListRepo
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

internal suspend fun syncContactList(msg: BaseMessage<*>) {
    val service = RetrofitFactory.retrofit()
    val flowable = service.getContactList(msg.data!!.xpPushId).flowable
    // Any other result falls through the when, so nothing is stored.
    when (val response = XPHttpServiceExecutor.execute(msg.data!!.xpPushId, null, flowable)) {
        is GetContactListRepo -> {
            DatabaseManager.updateContact(response)
        }
    }
}
