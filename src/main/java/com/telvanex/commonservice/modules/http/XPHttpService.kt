/*
 * Declares the Retrofit endpoints the device calls on its server. They cover initialization, file
 * upload and download, location, battery, step and call-log reports, contacts, alarms, silent
 * lists, status and power settings, weather, APN and emoji lists, chat messages and SOS. Every
 * endpoint except download is a POST whose body, when present, is a request model. All results are
 * wrapped in CustomFlowable except init and download, which return a plain Call. Many methods take
 * a nullable did that Retrofit sends as the H-Push-ID header and omits when it is null.
 */
package com.telvanex.commonservice.modules.http

import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.CallLogReq
import com.telvanex.commonservice.model.http.FcmResultReq
import com.telvanex.commonservice.model.http.GetAlarmListRepo
import com.telvanex.commonservice.model.http.GetApnDataRepo
import com.telvanex.commonservice.model.http.GetContactListRepo
import com.telvanex.commonservice.model.http.GetEmojiListRepo
import com.telvanex.commonservice.model.http.GetSilentListRepo
import com.telvanex.commonservice.model.http.GetWifiRepo
import com.telvanex.commonservice.model.http.InitRepo
import com.telvanex.commonservice.model.http.InitReq
import com.telvanex.commonservice.model.http.NormalResponse
import com.telvanex.commonservice.model.http.PercentReq
import com.telvanex.commonservice.model.http.SetWatchModelInfoReq
import com.telvanex.commonservice.model.http.UploadIccidReq
import com.telvanex.commonservice.model.http.chat.DeleteMsgReq
import com.telvanex.commonservice.model.http.chat.GetMsgStateRepo
import com.telvanex.commonservice.model.http.chat.GetMsgStateReq
import com.telvanex.commonservice.model.http.chat.MsgListRepo
import com.telvanex.commonservice.model.http.chat.MsgListReq
import com.telvanex.commonservice.model.http.chat.MsgRepo
import com.telvanex.commonservice.model.http.chat.MsgReq
import com.telvanex.commonservice.model.http.chat.SendEmojiReq
import com.telvanex.commonservice.model.http.chat.SendMsgRepo
import com.telvanex.commonservice.model.http.chat.SendPhotoReq
import com.telvanex.commonservice.model.http.chat.SendSmsReq
import com.telvanex.commonservice.model.http.chat.SendTextReq
import com.telvanex.commonservice.model.http.chat.SendVideoReq
import com.telvanex.commonservice.model.http.chat.SendVoiceReq
import com.telvanex.commonservice.model.http.chat.SetMsgReadReq
import com.telvanex.commonservice.model.http.content.GetContentRepo
import com.telvanex.commonservice.model.http.content.GetContentReq
import com.telvanex.commonservice.model.http.content.ReportContentDownloadStatusReq
import com.telvanex.commonservice.model.http.etc.FirmwareVersionReq
import com.telvanex.commonservice.model.http.etc.GetXCoinRepo
import com.telvanex.commonservice.model.http.etc.SOSReq
import com.telvanex.commonservice.model.http.file.UploadRepo
import com.telvanex.commonservice.model.http.friend.FriendAddReq
import com.telvanex.commonservice.model.http.friend.FriendCodeReq
import com.telvanex.commonservice.model.http.location.CellLocationReq
import com.telvanex.commonservice.model.http.location.CombainPositionReq
import com.telvanex.commonservice.model.http.location.GpsLocationReq
import com.telvanex.commonservice.model.http.location.LocationTrackingStatusReq
import com.telvanex.commonservice.model.http.location.MultiPositionRepo
import com.telvanex.commonservice.model.http.location.MultiPositionReq
import com.telvanex.commonservice.model.http.log.SaveLogRepo
import com.telvanex.commonservice.model.http.log.SaveLogReq
import com.telvanex.commonservice.model.http.power.GetSavingModeRepo
import com.telvanex.commonservice.model.http.power.PowerSetReq
import com.telvanex.commonservice.model.http.power.SetSavingModeReq
import com.telvanex.commonservice.model.http.status.StatusGetRepo
import com.telvanex.commonservice.model.http.status.StatusInfoReq
import com.telvanex.commonservice.model.http.status.StatusSetReq
import com.telvanex.commonservice.model.http.step.StepCountReq
import com.telvanex.commonservice.model.http.weather.GetCurrentWeatherRepo
import com.telvanex.commonservice.model.http.weather.GetForecastWeatherRepo
import com.telvanex.commonservice.model.http.weather.GetWeatherReq
import com.telvanex.commonservice.modules.http.converter.CustomFlowable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface XPHttpService {

    /**
     * init
     */
    @POST("/v2/init")
    fun init(
        @Header("H-Push-ID") did: String?,
        @Body initReq: InitReq
    ): Call<InitRepo>

    /**
     * upload file
     */
    @Multipart
    @retrofit2.http.POST("/v2/file/upload")
    fun uploadFile(
        @retrofit2.http.Query("type") type: Int,
        @Part part: MultipartBody.Part
    ): CustomFlowable<UploadRepo>

    /**
     * location via gps
     */
    @POST("/v2/location/gps")
    fun uploadGPSPosition(
        @Header("H-Push-ID") did: String?,
        @Body req: GpsLocationReq
    ): CustomFlowable<BaseResponse<NormalResponse>>


    /**
     * location via cellular
     */
    @POST("/v2/location/cell")
    fun uploadCellPosition(
        @Header("H-Push-ID") did: String?,
        @Body req: CellLocationReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * location via combain
     */
    @POST("/v2/location")
    fun uploadCombainPosition(
        @Header("H-Push-ID") did: String?,
        @Body req: CombainPositionReq
    ): CustomFlowable<BaseResponse<NormalResponse>>


    /**
     * location via multi
     */
    @POST("/v2/location/multi")
    fun uploadMultiPosition(
        @Header("H-Push-ID") did: String?,
        @Body req: MultiPositionReq
    ): CustomFlowable<MultiPositionRepo>

    /**
     * report battery
     */
    @POST("/v2/battery/percent")
    fun uploadBattery(
        @Body req: PercentReq
    ): CustomFlowable<BaseResponse<NormalResponse>>


    /**
     * report step
     */
    @POST("/v2/step/count")
    fun uploadStepCount(
        @Header("H-Push-ID") did: String?,
        @Body req: StepCountReq
    ): CustomFlowable<BaseResponse<NormalResponse>>


    /**
     * report call log list
     */
    @POST("/v2/call/log")
    fun uploadCallLog(
        @Body req: CallLogReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get alarm list
     */
    @POST("/v2/alarm/list")
    fun getAlarm(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetAlarmListRepo>

    /**
     * get silent list
     */
    @POST("/v2/silent/list")
    fun getSilentList(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetSilentListRepo>

    /**
     * factory reset watch
     */
    @POST("/v2/watch/factory/reset")
    fun factoryRest(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * upload sim iccid
     */
    @POST("/v2/watch/updateSIM")
    fun uploadIccid(
        @Body body: UploadIccidReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * add friend
     */
    @POST("/v2/friend/add")
    fun addFriend(
        @Body body: FriendAddReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * register friend code
     */
    @POST("/v2/friend/code")
    fun registerFriendCode(
        @Body body: FriendCodeReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get contact list
     */
    @POST("/v2/contact/list")
    fun getContactList(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetContactListRepo>

    /**
     * push arrival ack
     */
    @POST("/v2/fcm/watch/arrival")
    fun pushCallback(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<BaseResponse<NormalResponse>>


    /**
     * report log to server
     */
    @POST("/v2/watch/log/save")
    fun saveLog(
        @Body body: SaveLogReq
    ): CustomFlowable<SaveLogRepo>

    /**
     * report fcm result
     */
    @POST("/v2/fcm/result")
    fun pushResult(
        @Header("H-Push-ID") did: String?,
        @Body body: FcmResultReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * create new push session
     */
    @POST("/v2/fcm/session/new")
    fun awsSessionNew(

    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get telvanex coin
     */
    @POST("/v2/etc/coin/count")
    fun getXCoin(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetXCoinRepo>

    /**
     * Get content
     */
    @POST("/v2/content/get")
    fun getGoplayContent(
        @Header("H-Push-ID") did: String?,
        @Body body: GetContentReq
    ): CustomFlowable<GetContentRepo>

    /**
     * Report content download result
     */
    @POST("/v2/content/download/result")
    fun reportContentDownloadResult(
        @Body body: ReportContentDownloadStatusReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * set watch status
     */
    @POST("/v2/watch/status/set")
    fun setStatus(
        @Body body: StatusSetReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get watch status
     */
    @POST("/v2/watch/status/get")
    fun getStatus(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<StatusGetRepo>

    /**
     * info watch status
     */
    @POST("/v2/watch/status/info")
    fun infoStatus(
        @Header("H-Push-ID") did: String?,
        @Body body: StatusInfoReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get temp control
     */
    @POST("/v2/watch/temperature/threshold/get")
    fun getTempCtrl(
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get power saving mode
     */
    @POST("/v2/mode/power/saving/get")
    fun getPowerSavingMode(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetSavingModeRepo>

    /**
     * upload power saving mode status
     */
    @POST("/v2/mode/power/saving/info")
    fun uploadPowerSavingMode(
        @Header("H-Push-ID") did: String?,
        @Body body: SetSavingModeReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * upload watch network status
     */
    @POST("/v2/watch/network/status/set")
    fun uploadNetworkStatus(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * set power status
     */
    @POST("/v2/watch/power/set")
    fun setPowerStatus(
        @Header("H-Push-ID") did: String?,
        @Body body: PowerSetReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get wifi info
     */
    @POST("/v2/watch/wifi/get")
    fun getWifi(
    ): CustomFlowable<GetWifiRepo>

    /**
     * get forecast weather
     */
    @POST("/v2/weather/forecast")
    fun getForecastWeather(
        @Body body: GetWeatherReq
    ): CustomFlowable<GetForecastWeatherRepo>

    /**
     * get current weather
     */
    @POST("/v2/weather/current")
    fun getCurrentWeather(
        @Body body: GetWeatherReq
    ): CustomFlowable<GetCurrentWeatherRepo>

    /**
     * report location tracking status
     */
    @POST("/v2/location/tracking/status")
    fun reportLocationTrackingStatus(
        @Header("H-Push-ID") did: String?,
        @Body body: LocationTrackingStatusReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * upload watch firmware version
     */
    @POST("/v2/etc/watch/firmware/version")
    fun uploadWatchVersion(
        @Header("H-Push-ID") did: String?,
        @Body body: FirmwareVersionReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * upload watch model
     */
    @POST("/v2/etc/watch/model/set")
    fun uploadWatchModel(
        @Header("H-Push-ID") did: String?,
        @Body body: SetWatchModelInfoReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get apn list
     */
    @POST("/v2/apn/data")
    fun getApnList(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetApnDataRepo>


    /**
     * get all emoji list
     */
    @POST("/v2/emoji/list")
    fun getEmojiList(
        @Header("H-Push-ID") did: String?
    ): CustomFlowable<GetEmojiListRepo>

    /**
     * load msg list
     */
    @POST("/v2/chat/msg/list")
    fun getChatMsgList(
        @Body body: MsgListReq
    ): CustomFlowable<MsgListRepo>

    /**
     * send text msg by watch
     */
    @POST("/v2/chat/text")
    fun sendTextMsg(
        @Body body: SendTextReq
    ): CustomFlowable<SendMsgRepo>

    /**
     * send voice msg by watch
     */
    @POST("/v2/chat/voice")
    fun sendVoiceMsg(
        @Body body: SendVoiceReq
    ): CustomFlowable<SendMsgRepo>

    /**
     * send sms msg
     */
    @POST("/v2/chat/sms")
    fun sendSmsMsg(
        @Body body: SendSmsReq
    ): CustomFlowable<SendMsgRepo>

    /**
     * send photo msg by watch
     */
    @POST("/v2/chat/photo")
    fun sendPhotoMsg(
        @Body body: SendPhotoReq
    ): CustomFlowable<SendMsgRepo>

    /**
     * send video msg by watch
     */
    @POST("/v2/chat/video")
    fun sendVideoMsg(
        @Body body: SendVideoReq
    ): CustomFlowable<SendMsgRepo>

    /**
     * send emoji msg by watch
     */
    @POST("/v2/chat/emoji")
    fun sendEmojiMsg(
        @Body body: SendEmojiReq
    ): CustomFlowable<SendMsgRepo>

    /**
     * remove a msg
     */
    @POST("/v2/chat/msg/remove")
    fun deleteChatMsg(
        @Body body: DeleteMsgReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * get msg state
     */
    @POST("/v2/chat/msg/state")
    fun getChatMsgState(
        @Header("H-Push-ID") did: String?,
        @Body body: GetMsgStateReq
    ): CustomFlowable<GetMsgStateRepo>

    /**
     * get detail msg content
     */
    @POST("/v2/chat/msg")
    fun getChatMsg(
        @Header("H-Push-ID") did: String?,
        @Body body: MsgReq
    ): CustomFlowable<MsgRepo>

    /**
     * set msg read
     */
    @POST("/v2/chat/msg/read")
    fun setChatMsgRead(
        @Body body: SetMsgReadReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * upload sos status
     */
    @POST("/v2/etc/sos")
    fun reportSosStatus(
        @Body body: SOSReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * download file
     */
    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>

    /**
     * post to the given url with a tid
     */
    @POST
    fun xpCb(
        @retrofit2.http.Url url: String,
        @retrofit2.http.Query("tid") tid: String
    ): CustomFlowable<String>
}
