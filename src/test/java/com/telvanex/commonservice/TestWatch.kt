package com.telvanex.commonservice

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.http.TokenManager
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.stubs.StandInTls
import com.telvanex.stubs.broker.BrokerStandIn
import com.telvanex.stubs.cloud.CloudStandIn
import com.telvanex.stubs.providers.StandInProviders
import java.io.File
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The watch as the tests set it up: the ROM's providers, the device's IMEI and storage, a network,
 * and the cloud stand-in the app is pointed at.
 */
object TestWatch {
    const val IMEI = "860000000000001"
    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication
    lateinit var cloud: CloudStandIn

    /** Providers, IMEI, /sdcard, the cloud; then Wi-Fi (or none) announced as Android does. */
    fun setUp(wifi: Boolean = true): CloudStandIn {
        StandInProviders.register()
        ShadowSystemProperties.override("persist.zs.imei.number", IMEI)
        File("/sdcard").mkdirs()
        StandInTls.install()
        cloud = CloudStandIn().start()
        BaseApplication.serverInfo.initUrl = cloud.initUrl
        setNetwork(if (wifi) ConnectivityManager.TYPE_WIFI else null)
        return cloud
    }

    /** Makes the network of that type active (null: none) and broadcasts the change. */
    fun setNetwork(type: Int?) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Init against the cloud as the boot path does it. */
    fun init() {
        assertTrue("init", TokenManager.refreshToken(null))
        assertTrue(WatchStateChangeImpl.watchBaseInfo.inited)
    }

    /** The clock set as network time sets it (the boot path waits for a year past 1970), then the boot. */
    fun bootWithClockSet() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    }

    /** A push as the broker hands it to the watch's subscription. */
    fun push(xpEt: Int, pushId: String = UUID.randomUUID().toString(), data: Map<String, Any?> = emptyMap()) =
        XpTopic("watch", AWSIotQos.QOS0).onMessage(AWSIotMessage("watch", AWSIotQos.QOS0, BrokerStandIn.pushJson(xpEt, pushId, data)))

    fun tearDown() {
        if (::cloud.isInitialized) cloud.close()
    }
}
