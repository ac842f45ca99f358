/*
 * Runs a single SOS sequence that phones the stored guardian contacts one after another and
 * reports progress to a server. executeSos checks the SIM, the disable setting and the shared
 * "sos_status" setting, then moves status to PREPARE and starts watching that setting. Every step
 * is posted to SosHandler as a message whose code is the status ordinal, so the status must be set
 * before sendHandlerMessage is called. SosSettingObserver turns changes of "sos_status" into
 * ANSWERED, SECOND or IDLE. The IDLE step clears all state, tells the observers, and resets the
 * setting to 0.
 */
package com.telvanex.commonservice.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemProperties
import android.provider.Settings
import android.telephony.TelephonyManager

import com.android.i18n.phonenumbers.PhoneNumberUtil
import com.android.i18n.phonenumbers.Phonenumber
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.database.ContactDbEntity
import com.telvanex.commonservice.model.http.etc.SOSReq
import com.telvanex.commonservice.modules.callbacks.SosStateChangeObserver
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.ui.activity.SosActivity
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.TeleUtil

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object SosManager {

    /**
     * The ordinals double as handler message codes; the "sos_status" setting uses 0, 1 and 2 with
     * meanings of its own, so only IDLE lines up with it.
     */
    internal enum class SosStatus {
        IDLE, //0
        PREPARE,//1
        FIRST,//2
        FIRST_TIMEOUT,//3
        SECOND,//4
        SECOND_TIMEOUT,//5
        ANSWERED,//6
    }

    const val TAG = "SosManager"
    /**
     * The setter skips assignments of the same value, so lastStatus keeps the state that came
     * before the current one.
     */
    @Volatile
    internal var status: SosStatus =
        SosStatus.IDLE
        set(value) {
            if (value == field) return
            lastStatus = field
            field = value
            Logger.d(TAG, "status changed: $field")
        }
        get() {
            Logger.d(TAG, "get status: $field")
            return field
        }

    /**
     * Read by the ANSWERED and IDLE steps to find which guardian was being called; for example,
     * after FIRST_TIMEOUT then ANSWERED it holds FIRST_TIMEOUT, which selects guardian "1".
     */
    @Volatile
    private var lastStatus: SosStatus =
        SosStatus.IDLE

    // Guardian contacts (type "1") keyed "1", "2", ... in database order; built lazily
    private var allGuardians: HashMap<String, ContactDbEntity>? = null
        get(){
            if(field == null) {
                val map = HashMap<String, ContactDbEntity>()
                var idx = 1
                val contacts = DatabaseManager.queryContact()
                contacts.forEach { entity ->
                    Logger.d(TAG, entity.type!!)
                    if(entity.type == "1"){
                        map[idx.toString()] = entity
                        idx += 1
                    }
                }
                allGuardians = map
            }
            return field
        }


    /**
     * Listeners told through sosFinish when the sequence reaches IDLE.
     */
    private val mObservers = mutableListOf<SosStateChangeObserver>()

    fun notifyObservers() {
        mObservers.forEach {
            it.sosFinish()
        }
    }

    /**
     * Null and duplicate registrations are ignored, so each observer is called at most once per
     * finish.
     */
    fun registerObserver(observer: SosStateChangeObserver?) {
        if(observer == null) return
        if(!mObservers.contains(observer)) mObservers.add(observer)
    }

    fun unRegisterObserver(observer: SosStateChangeObserver?) {
        if(observer == null) return
        mObservers.remove(observer)
    }

    /**
     * Numbers dialed without E164 formatting when the SIM operator is "20820", in addition to the
     * system emergency list.
     */
    private val frEccList = arrayListOf(
        "116000",
        "115",
        "116117",
        "119",
        "191",
        "197",
        "196",
    )

    /**
     * Created on first use with the Looper of the thread that touches it first, which in practice
     * is the first executeSos call.
     */
    private val sosHandler : SosHandler by lazy {
        SosHandler()
    }

    private val mSettingObserver: SosSettingObserver by lazy {
        SosSettingObserver(sosHandler)
    }

    /**
     * Writing 1 to "sos_status" before the activity starts makes any further executeSos call
     * return early while this SOS runs.
     */
    private fun startPrepareActivity() {
        Settings.Global.putInt(
            BaseApplication.globalContext.contentResolver,
            "sos_status",
            1
        )
        val intent = Intent()
        // Needed because the application context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.component = ComponentName(
            BaseApplication.globalContext.packageName,
            SosActivity::class.java.name
        )
        BaseApplication.globalContext.startActivity(intent)
    }

    /**
     * The first thread to touch it must already have a Looper, or the !! throws; the setting
     * observer also delivers its changes on this Looper.
     */
    internal class SosHandler: Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Logger.d(TAG, "handleMessage ${status.ordinal}, ${msg.what}")
            // Dispatches on the status that was current when the message was sent, not on the
            // status now.
            if (msg.what == SosStatus.PREPARE.ordinal) {
                startPrepareActivity()
            } else if (msg.what == SosStatus.FIRST.ordinal) {
                Logger.d(TAG, "FIRST!!!")
                // Without a guardian "1", no call is placed and the SOS ends through IDLE.
                allGuardians?.get("1")?.let {
                    Logger.d(TAG, "FIRST!!! got")
                    executeSosNative(it)
                    status = SosStatus.FIRST_TIMEOUT
                    sendHandlerMessage(60)
                } ?: run {
                    status = SosStatus.IDLE
                    sendHandlerMessage(0)
                }
            } else if (msg.what == SosStatus.FIRST_TIMEOUT.ordinal) {
                // Arrives 60 s after guardian "1" was dialed and hangs up the call.
                TeleUtil.endCall()
            } else if (msg.what == SosStatus.SECOND.ordinal) {
                // Needs allGuardians to be built already; if there is no guardian "2", the status
                // stays SECOND and nothing more is posted.
                allGuardians!!["2"]?.let {
                    executeSosNative(it)
                    status =
                        SosStatus.SECOND_TIMEOUT
                    sendHandlerMessage(60)
                }
            } else if (msg.what == SosStatus.SECOND_TIMEOUT.ordinal) {
                TeleUtil.endCall()
            } else if (msg.what == SosStatus.ANSWERED.ordinal) {
                // lastStatus is the state held just before ANSWERED, so it tells whether guardian
                // "1" or "2" picked up; the server gets code 2 for that guardian.
                when(lastStatus){
                    SosStatus.FIRST,
                    SosStatus.FIRST_TIMEOUT,
                     -> {
                        allGuardians!!["1"]
                    }
                    SosStatus.SECOND,
                    SosStatus.SECOND_TIMEOUT,
                     -> {
                        allGuardians!!["2"]
                    }
                    else -> {
                        null
                    }
                }?.let { reportStatus(2, it) }

                // Drops the pending 60 s hang-up message so the answered call is not ended.
                removeCallbacksAndMessages(null)
            } else if (msg.what == SosStatus.IDLE.ordinal) {
                // Only a call left at a timeout state counts as unanswered; after ANSWERED,
                // lastStatus is ANSWERED and nothing is reported.
                val contact: ContactDbEntity? = when(lastStatus){
                    SosStatus.FIRST_TIMEOUT -> {
                        allGuardians!!["1"]
                    }
                    SosStatus.SECOND_TIMEOUT -> {
                        allGuardians!!["2"]
                    }
                    else -> {
                        null
                    }
                }
                Logger.d(TAG, "IDLE after when")
                notifyObservers()
                removeCallbacksAndMessages(null)
                // Reset by hand because the status setter would otherwise leave the last step of
                // this SOS here for the next one.
                lastStatus = SosStatus.IDLE
                // This write fires SosSettingObserver again, but with status IDLE none of its
                // branches match.
                Settings.Global.putInt(
                    BaseApplication.globalContext.contentResolver,
                    "sos_status",
                    0
                )
                // Forces the guardian map to be read again from the database on the next SOS.
                allGuardians = null
                // Uses the contact captured before the map was cleared.
                contact?.let { reportStatus(3, it) }
            }
        }
    }

    /**
     * Starts an SOS only when a SIM is ready, a voice network is known, the disable setting allows
     * it and no SOS is running.
     */
    fun executeSos() {
        Logger.d(TAG, "executeSos")
        val tm =
            BaseApplication.globalContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (tm.simState != TelephonyManager.SIM_STATE_READY
        || tm.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            Logger.d(TAG, "executeSos no sim return")
            return
        }

        val disableStatus : Int = Settings.Global.getInt(BaseApplication.globalContext.contentResolver,
            "disable_status",  ForbiddenManager.ForbiddenType.NONE.ordinal)
        // Any disable type other than NONE or S_MODE blocks the SOS and forces both the setting
        // and the in-memory states back to idle.
        if(disableStatus != ForbiddenManager.ForbiddenType.NONE.ordinal
            && disableStatus != ForbiddenManager.ForbiddenType.S_MODE.ordinal){
            Settings.Global.putInt(BaseApplication.globalContext.contentResolver,
                    "sos_status",  SosStatus.IDLE.ordinal)
            status = SosStatus.IDLE
            lastStatus = SosStatus.IDLE
            Logger.d(TAG, "executeSos disable_status return")
            return
        }
        val sosStatus : Int = Settings.Global.getInt(BaseApplication.globalContext.contentResolver,
            "sos_status",  SosStatus.IDLE.ordinal)

        // Both the shared setting and the in-memory status must be idle, so a second trigger
        // during a running SOS is ignored.
        if (sosStatus > SosStatus.IDLE.ordinal
            || status != SosStatus.IDLE
        ) {
            Logger.d(TAG, "executeSos already executed return")
            return
        }
        status = SosStatus.PREPARE
        Logger.d(TAG, "executeSos PREPARE")
        sendHandlerMessage(0)

        // Registered once: the same observer registered again would get every change twice.
        BaseApplication.globalContext.contentResolver.unregisterContentObserver(mSettingObserver)
        BaseApplication.globalContext.contentResolver.registerContentObserver(
            Settings.Global.getUriFor("sos_status"), false, mSettingObserver)
    }

    /**
     * Releasing the power key while still in PREPARE or FIRST cancels the SOS before or at the
     * first dial; later states are not affected.
     */
    fun onPowerKeyUp() {
        if ((status == SosStatus.PREPARE
            || status == SosStatus.FIRST)
        ) {
            sosHandler.removeCallbacksAndMessages(null)
            status = SosStatus.IDLE
            sendHandlerMessage(0)
        }
    }

    /**
     * Maps changes of "sos_status" (2 means answered, 0 means the call ended) onto the state
     * machine.
     */
    internal class SosSettingObserver(mHandler: Handler) : ContentObserver(mHandler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            val sosStatus = Settings.Global.getInt(
                BaseApplication.globalContext.contentResolver,
                "sos_status",
                SosStatus.IDLE.ordinal
            )
            if (sosStatus == 2) {//SOS 已接通
                status = SosStatus.ANSWERED
                sendHandlerMessage(0)
            } else if (sosStatus == 0 && (status == SosStatus.ANSWERED
                        || status == SosStatus.SECOND_TIMEOUT)
            ) {
                sosHandler.removeCallbacksAndMessages(null)
                status = SosStatus.IDLE
                sendHandlerMessage(0)
            } else if (sosStatus == 0 && status == SosStatus.FIRST_TIMEOUT) {
                sosHandler.removeCallbacksAndMessages(null)
                status = if (allGuardians!!.size > 1) {
                    val first = allGuardians!!["1"]
                    reportStatus(3, first!!)
                    Settings.Global.putInt(
                        BaseApplication.globalContext.contentResolver,
                        "sos_status",
                        1
                    )
                    SosStatus.SECOND
                } else {
                    SosStatus.IDLE
                }
                sendHandlerMessage(0)
            }
        }
    }

    /**
     * The message code is the current status ordinal; for example, status FIRST_TIMEOUT with
     * timeout 60 posts code 3 delayed by 60000 ms, and 0 posts at once.
     */
    internal fun sendHandlerMessage(timeout: Long) {
        Logger.d(TAG, "sendHandlerMessage: $timeout")
        if (timeout > 0) {
            sosHandler.sendEmptyMessageDelayed(status.ordinal, timeout * 1000)
        } else {
            sosHandler.sendEmptyMessage(status.ordinal)
        }
    }

    /**
     * Returns the SIM's MCC+MNC, or the text "null" when no TelephonyManager or operator is
     * available.
     */
    private fun getSimMccMnc(): String {
        return (BaseApplication.globalContext.getSystemService(Context.TELEPHONY_SERVICE)
                as? TelephonyManager)?.simOperator.toString()
    }

    /**
     * Reports code 1 for the contact, then places the call; countryPN and phoneNumber must both
     * hold digits, or the conversions throw.
     */
    private fun executeSosNative (contactEntity: ContactDbEntity) {
        Logger.d(TAG, "executeSosNative ${contactEntity.name}")
        reportStatus(1, contactEntity)
        val numPN = Phonenumber.PhoneNumber()
        numPN.countryCode = contactEntity.countryPN!!.toInt()
        // toLong drops leading zeros, so country "33" with "0612345678" formats as "+33612345678"
        // in E164.
        numPN.nationalNumber = contactEntity.phoneNumber!!.toLong()

        // Emergency numbers are dialed as-is instead of in E164 form
        val ecclist = SystemProperties.get("ril.ecclist")
        // "ril.ecclist" is a comma-separated list, so the contact number must match one entry
        // exactly.
        val ecclistArray = ecclist.split(",")
        var number : String? = if (ecclistArray.contains(contactEntity.phoneNumber)
                || (getSimMccMnc() == "20820"
                        && frEccList.contains(contactEntity.phoneNumber))
                ) {
            contactEntity.phoneNumber
        } else {
            val phoneUtil = PhoneNumberUtil.getInstance()
            phoneUtil.format(numPN, PhoneNumberUtil.PhoneNumberFormat.E164)
        }

        val intent =
            Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse("tel:$number"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        BaseApplication.globalContext.startActivity(intent)
    }

    /**
     * Codes: 1 when a guardian is dialed, 2 when the call is answered, 3 when a call ends from a
     * timeout state without being answered.
     */
    private fun reportStatus(status: Int, contactEntity: ContactDbEntity) {
        Logger.d(TAG,"reportStatuss: $status;  ${contactEntity.name}")
        // Runs off the handler thread, so the network request never blocks the state machine.
        GlobalScope.launch {
            val req = SOSReq(status, contactEntity.userId!!)
            val executor =
                FlowableFactory.getFlowable(
                    "/v2/etc/sos",
                    req,
                    null
                )
            XPHttpServiceExecutor.execute(null, req, executor)
            // Each dial also starts a position report.
            if(status == 1) {
                val pos = Position()
                pos.executePosition(null, 1)
            }
        }
    }
}
