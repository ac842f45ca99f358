/*
 * Fetches one content item from "/v2/content/get" on a background coroutine, stores it in the
 * local database and shows a notification for it. The content id comes from the push message when
 * one is given, and from cid otherwise. On a matching ckError, any stored row with the same cid
 * lends its _id to the new record before the insert. Every other ckError value leaves the database
 * and notifications untouched.
 */
package com.telvanex.commonservice.modules.goplay

import com.telvanex.commonservice.model.database.GoplayContentDbEntity
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.content.GetContentRepo
import com.telvanex.commonservice.model.http.content.GetContentReq
import com.telvanex.commonservice.model.mqtt.BaseMessage
import com.telvanex.commonservice.modules.NotificationManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object GoplayContentManager {

    const val CONTENT_TYPE_RINGTONE = "Ringtone"
    const val CONTENT_TYPE_WATCHFACE = "Watchface"
    const val CONTENT_TYPE_WATCHFACE_LOCAL = "WatchFaceLocal"

    enum class ContentType{
        TYPE_RINGTONE,
        TYPE_WATCHFACE,
        TYPE_WATCHFACE_LOCAL
    }

    /**
     * pushMsg takes precedence and cid is then ignored, but pushMsg.data and its cid must be
     * non-null; with a null pushMsg, cid must be non-null, or the !! throws inside the coroutine.
     */
    fun getContentInfo(pushMsg: BaseMessage<*>?, cid: String?) {
        GlobalScope.launch {
            val response: BaseResponse<*> = pushMsg?.let {
                val json = GetContentReq(it.data!!.cid!!)
                val flowable =
                    FlowableFactory.getFlowable("/v2/content/get", json, pushMsg.data!!.xpPushId)
                // The push id goes to both the flowable and the executor, which ties the request
                // to that push; the cid path passes null in both places.
                XPHttpServiceExecutor.execute(pushMsg.data!!.xpPushId, json, flowable)
            } ?: run {
                val json = GetContentReq(cid!!)
                val flowable =
                    FlowableFactory.getFlowable("/v2/content/get", json, null)
                XPHttpServiceExecutor.execute(null, json, flowable)
            }
            if (response.ckError == "S000001") {
                val repo = response as GetContentRepo
                val record = GoplayContentDbEntity().from(repo.data!!)
                // insert data to db. If this is an update behaver, then update the old content. Otherwise, insert the new record.
                val records = DatabaseManager.queryContents()
                // Every stored row is checked, so with duplicates the last match wins: rows with
                // _id 3 and 7 both holding the same cid leave record._id at 7.
                records.forEach {
                    if (it.cid == repo.data!!.cid) {
                        record._id = it._id
                    }
                }
                DatabaseManager.insertContent(record)
                // Title and content type are passed with ?., so a null data here passes nulls
                // rather than throwing.
                NotificationManager.showGoplayContentNotification(repo.data?.title, repo.data?.contentType)
            }
        }
    }

}
