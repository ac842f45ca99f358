/*
 * Turns a request path string into a Flowable ready for subscription by dispatching it to the
 * matching method on the object that RetrofitFactory.retrofit() returns. The caller supplies the
 * path, an untyped BaseRequest body and an optional push id. Each branch casts the body to the one
 * request class its service method expects, and passes the push id only where that method takes
 * one. A path with no branch yields null, so callers must handle a null result and also a failed
 * cast when the body does not fit the path.
 */
package com.telvanex.commonservice.modules.http

import com.telvanex.commonservice.model.http.BaseRequest
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.CallLogReq
import com.telvanex.commonservice.model.http.FcmResultReq
import com.telvanex.commonservice.model.http.PercentReq
import com.telvanex.commonservice.model.http.SetWatchModelInfoReq
import com.telvanex.commonservice.model.http.UploadIccidReq
import com.telvanex.commonservice.model.http.chat.DeleteMsgReq
import com.telvanex.commonservice.model.http.chat.GetMsgStateReq
import com.telvanex.commonservice.model.http.chat.MsgListReq
import com.telvanex.commonservice.model.http.chat.MsgReq
import com.telvanex.commonservice.model.http.chat.SendEmojiReq
import com.telvanex.commonservice.model.http.chat.SendPhotoReq
import com.telvanex.commonservice.model.http.chat.SendSmsReq
import com.telvanex.commonservice.model.http.chat.SendTextReq
import com.telvanex.commonservice.model.http.chat.SendVideoReq
import com.telvanex.commonservice.model.http.chat.SendVoiceReq
import com.telvanex.commonservice.model.http.chat.SetMsgReadReq
import com.telvanex.commonservice.model.http.content.GetContentReq
import com.telvanex.commonservice.model.http.content.ReportContentDownloadStatusReq
import com.telvanex.commonservice.model.http.etc.FirmwareVersionReq
import com.telvanex.commonservice.model.http.etc.SOSReq
import com.telvanex.commonservice.model.http.friend.FriendAddReq
import com.telvanex.commonservice.model.http.friend.FriendCodeReq
import com.telvanex.commonservice.model.http.location.CellLocationReq
import com.telvanex.commonservice.model.http.location.CombainPositionReq
import com.telvanex.commonservice.model.http.location.GpsLocationReq
import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.model.http.location.MultiPositionReq
import com.telvanex.commonservice.model.http.log.SaveLogReq
import com.telvanex.commonservice.model.http.power.PowerSetReq
import com.telvanex.commonservice.model.http.power.SetSavingModeReq
import com.telvanex.commonservice.model.http.status.StatusInfoReq
import com.telvanex.commonservice.model.http.status.StatusSetReq
import com.telvanex.commonservice.model.http.step.StepCountReq
import com.telvanex.commonservice.model.http.weather.GetWeatherReq

import io.reactivex.Flowable

/**
 * Holds no fields, so each lookup depends only on its three arguments and on what
 * RetrofitFactory.retrofit() returns at that moment.
 */
object FlowableFactory {

    // Maps a request path to the matching service call; unknown paths give null.
    fun getFlowable(type: String, requestBody: BaseRequest?, pushId: String?): Flowable<out BaseResponse<*>>? {
        // retrofit() is called before the path is matched, so it runs even when the path is
        // unknown and the method ends up returning null. Because run is inline, each return inside
        // the when leaves getFlowable itself, not just the lambda.
        RetrofitFactory.retrofit().run {
            // Matching is exact string equality, so a trailing slash, a query string or a change
            // of case falls to the else branch; for example "/v2/location" and "/v2/location/gps"
            // are separate branches and neither matches the other.
            when (type) {
                "/v2/chat/msg" -> {
                    // The cast is not checked against the path. A body of another class throws
                    // ClassCastException, and a null body also throws because MsgReq is a non-null
                    // type. The same holds for every branch that casts requestBody.
                    return getChatMsg(pushId, requestBody as MsgReq).flowable
                }
                "/v2/content/get" -> {
                    return getGoplayContent(pushId, requestBody as GetContentReq).flowable
                }
                "/v2/watch/status/get" -> {
                    // Branches like this one ignore requestBody entirely, so a null body is
                    // accepted here; only the push id reaches the service call.
                    return getStatus(pushId).flowable
                }
                "/v2/watch/status/set" -> {
                    // Here the push id is dropped and only the body is sent. Whether a branch
                    // forwards pushId is fixed per path and does not depend on whether the value
                    // is null.
                    return setStatus(requestBody as StatusSetReq).flowable
                }
                "/v2/location/multi" -> {
                    return uploadMultiPosition(pushId, requestBody as MultiPositionReq).flowable
                }
                "/v2/watch/factory/reset" -> {
                    return factoryRest(pushId).flowable
                }
                "/v2/watch/temperature/threshold/get" -> {
                    // Neither argument is used here or in the wifi branch below, since the service
                    // call takes no parameters; both paths work with a null body and a null push
                    // id.
                    return getTempCtrl().flowable
                }
                "/v2/battery/percent" -> {
                    return uploadBattery(requestBody as PercentReq).flowable
                }
                "/v2/chat/emoji" -> {
                    return sendEmojiMsg(requestBody as SendEmojiReq).flowable
                }
                "/v2/chat/photo" -> {
                    return sendPhotoMsg(requestBody as SendPhotoReq).flowable
                }
                "/v2/chat/video" -> {
                    return sendVideoMsg(requestBody as SendVideoReq).flowable
                }
                "/v2/chat/voice" -> {
                    return sendVoiceMsg(requestBody as SendVoiceReq).flowable
                }
                "/v2/content/download/result"->{
                    return reportContentDownloadResult(requestBody as ReportContentDownloadStatusReq).flowable
                }
                "/v2/step/count" -> {
                    return uploadStepCount(pushId, requestBody as StepCountReq).flowable
                }
                "/v2/etc/sos" -> {
                    return reportSosStatus(requestBody as SOSReq).flowable
                }
                "/v2/chat/text" -> {
                    return sendTextMsg(requestBody as SendTextReq).flowable
                }
                "/v2/fcm/result" -> {
                    // Unlike most branches, this one asserts the push id is non-null with !!, so a
                    // null pushId throws NullPointerException before any request is built; the
                    // arrival branch below does the same.
                    return pushResult(pushId!!, requestBody as FcmResultReq).flowable
                }
                "/v2/etc/watch/model/set" -> {
                    return uploadWatchModel(pushId, requestBody as SetWatchModelInfoReq).flowable
                }
                "/v2/chat/msg/state" -> {
                    return getChatMsgState(pushId, requestBody as GetMsgStateReq).flowable
                }
                "/v2/location/gps" -> {
                    return uploadGPSPosition(pushId, requestBody as GpsLocationReq).flowable
                }
                "/v2/silent/list" -> {
                    return getSilentList(pushId).flowable
                }
                "/v2/etc/coin/count" -> {
                    return getXCoin(pushId).flowable
                }
                "/v2/watch/updateSIM" -> {
                    return uploadIccid(requestBody as UploadIccidReq).flowable
                }
                "/v2/friend/add" -> {
                    return addFriend(requestBody as FriendAddReq).flowable
                }
                "/v2/mode/power/saving/get" -> {
                    return getPowerSavingMode(pushId).flowable
                }
                "/v2/friend/code" -> {
                    return registerFriendCode(requestBody as FriendCodeReq).flowable
                }
                "/v2/call/log" -> {
                    return uploadCallLog(requestBody as CallLogReq).flowable
                }
                "/v2/mode/power/saving/info" -> {
                    return uploadPowerSavingMode(pushId, requestBody as SetSavingModeReq).flowable
                }
                "/v2/alarm/list" -> {
                    return getAlarm(pushId).flowable
                }
                "/v2/contact/list" -> {
                    return getContactList(pushId).flowable
                }
                "/v2/chat/msg/remove" -> {
                    return deleteChatMsg(requestBody as DeleteMsgReq).flowable
                }
                "/v2/watch/log/save" -> {
                    return saveLog(requestBody as SaveLogReq).flowable
                }
                "/v2/chat/msg/list" -> {
                    return getChatMsgList(requestBody as MsgListReq).flowable
                }
                "/v2/chat/msg/read" -> {
                    return setChatMsgRead(requestBody as SetMsgReadReq).flowable
                }
                "/v2/etc/watch/firmware/version" -> {
                    return uploadWatchVersion(pushId, requestBody as FirmwareVersionReq).flowable
                }
                "/v2/apn/data" -> {
                    return getApnList(pushId).flowable
                }
                "/v2/watch/network/status/set" -> {
                    return uploadNetworkStatus(pushId).flowable
                }
                "/v2/location/tracking/status" -> {
                    return reportLocationTrackingStatus(pushId, requestBody as LocationTrackingStatusReq).flowable
                }
                "/v2/fcm/watch/arrival" -> {
                    return pushCallback(pushId!!).flowable
                }
                "/v2/chat/sms" -> {
                    return sendSmsMsg(requestBody as SendSmsReq).flowable
                }
                "/v2/location/cell" -> {
                    return uploadCellPosition(pushId, requestBody as CellLocationReq).flowable
                }
                "/v2/watch/wifi/get" -> {
                    return getWifi().flowable
                }
                "/v2/emoji/list" -> {
                    return getEmojiList(pushId).flowable
                }
                "/v2/location" -> {
                    // The bare "/v2/location" path takes a CombainPositionReq body, while the gps,
                    // cell and multi paths each use their own request class.
                    return uploadCombainPosition(pushId, requestBody as CombainPositionReq).flowable
                }
                "/v2/watch/status/info" -> {
                    return infoStatus(pushId, requestBody as StatusInfoReq).flowable
                }
                "/v2/watch/power/set" -> {
                    return setPowerStatus(pushId, requestBody as PowerSetReq).flowable
                }
                "/v2/weather/forecast" -> {
                    // Forecast and current weather both take GetWeatherReq, so the same body
                    // object can be sent to either path.
                    return getForecastWeather(requestBody as GetWeatherReq).flowable
                }
                "/v2/weather/current" -> {
                    return getCurrentWeather(requestBody as GetWeatherReq).flowable
                }
                else -> {}
            }
        }
        // Reached only through the empty else branch, because every matched path returns inside
        // the when.
        return null
    }
}
