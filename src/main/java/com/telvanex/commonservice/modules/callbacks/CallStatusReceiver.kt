/*
 * Handles two custom broadcasts: the call-log action posts a call record to "/v2/call/log", and
 * the SOS action starts SosManager's SOS flow. For a call log, the caller is the incoming number
 * or a matching contact's userId, and the callee is this device's own number from getLine1Number.
 */
package com.telvanex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import com.android.i18n.phonenumbers.PhoneNumberUtil
import com.android.i18n.phonenumbers.Phonenumber
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.CallLogReq
import com.telvanex.commonservice.modules.SosManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.Logger

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CallStatusReceiver : BroadcastReceiver() {
    // 机主电话号码 E.164，无号码时返回空串
    private fun getLine1Number(): String {
        val telephonyManager = BaseApplication.globalContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val phoneUtil = PhoneNumberUtil.getInstance()
        // Only the country code is set here, from the SIM region; the national number is added
        // below. Example: "gb" gives 44, and line number 7700900123 then formats as +447700900123.
        val phoneNumber = Phonenumber.PhoneNumber().apply {
            // simCountryIso is lower case ("gb"); region codes are upper case.
            countryCode = phoneUtil.getCountryCodeForRegion(telephonyManager.simCountryIso.uppercase())
        }
        Logger.d("line1Number", telephonyManager.line1Number + ", ${telephonyManager.simCountryIso}")
        val line1Number = telephonyManager.line1Number
        // A null, empty or whitespace-only line number yields an empty string.
        return if (line1Number.isNullOrEmpty() || line1Number.isBlank()) "" else phoneNumber.run {
            nationalNumber = line1Number.toLong()
            phoneUtil.format(this, PhoneNumberUtil.PhoneNumberFormat.E164)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.telvanex.call_log" -> {
                // Current epoch time in seconds; the same value fills both time fields of
                // CallLogReq.
                val duration = System.currentTimeMillis() / 1000
                val incomingNumber = intent.getStringExtra("incomingNumber") ?: ""

                // 联系人，号码->ID（按号码后5位匹配）
                val caller = DatabaseManager.queryContact().find {
                    // Matches on the last five characters, so +447700900123 and 07700900123 both
                    // match via 00123. The first match wins, and a contact without a userId falls
                    // back to the raw number.
                    it.phoneNumber?.takeLast(5) == incomingNumber.takeLast(5)
                }?.let {
                    it.userId ?: incomingNumber
                } ?: incomingNumber

                val callee = getLine1Number()

                // Falls back to 40 when no reject_reason extra is present.
                val reason = intent.getIntExtra("reject_reason", 40)

                val reqJson = CallLogReq(caller, callee, duration, duration, reason, null)
                // Runs in a GlobalScope coroutine so onReceive returns without waiting for the
                // request.
                GlobalScope.launch { XPHttpServiceExecutor.execute(null, reqJson, FlowableFactory.getFlowable("/v2/call/log", reqJson, null)) }
            }
            "com.telvanex.call.sos" -> {
                Logger.d("CallStatusReceiver", "sos triggered!!")
                SosManager.executeSos()
            }
        }
    }
}
