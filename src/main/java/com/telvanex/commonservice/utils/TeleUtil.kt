/*
 * Ends the current phone call through reflection on hidden platform classes: it looks up the phone
 * service binder, wraps it in the telephony interface and invokes endCall on it. Any failure is
 * logged and swallowed, so callers get no signal of success.
 */
package com.telvanex.commonservice.utils

import android.os.Binder
import android.os.IBinder
import java.lang.reflect.Method

object TeleUtil {
    private const val TAG = "TeleUtil"

    fun endCall() {
        try {
            val serviceManagerName = "android.os.ServiceManager"
            val serviceManagerNativeName = "android.os.ServiceManagerNative"
            val telephonyName = "com.android.internal.telephony.ITelephony"
            val telephonyClass: Class<*>
            val telephonyStubClass: Class<*>
            val serviceManagerClass: Class<*>
            val serviceManagerNativeClass: Class<*>
            val getServiceMethod: Method
            val asInterfaceMethod: Method
            val serviceMethod: Method
            val serviceManagerObject: Any
            val phoneObject: IBinder
            val telephonyObject: Any
            val telephonyEndCall: Method
            telephonyClass = Class.forName(telephonyName)
            // Takes the first nested class of the telephony interface and uses its asInterface
            // below to wrap the phone binder.
            telephonyStubClass = telephonyClass.classes[0]
            serviceManagerClass = Class.forName(serviceManagerName)
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName)
            getServiceMethod = serviceManagerClass.getMethod("getService", String::class.java)
            asInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder::class.java)
            // A plain local Binder is passed to asInterface to obtain a service-manager object,
            // whose getService is then called by name.
            val binder = Binder()
            binder.attachInterface(null, "fake")
            serviceManagerObject = asInterfaceMethod.invoke(null, binder)!!
            // getService looks up the binder registered as "phone"; a null result fails the cast
            // and lands in the catch.
            phoneObject = getServiceMethod.invoke(serviceManagerObject, "phone") as IBinder
            serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder::class.java)
            telephonyObject = serviceMethod.invoke(null, phoneObject)!!
            telephonyEndCall = telephonyClass.getMethod("endCall")
            telephonyEndCall.invoke(telephonyObject)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(TAG, "FATAL ERROR: could not connect to telephony subsystem")
            Logger.e(TAG, "Exception object: $e")
        }
    }
    
}
