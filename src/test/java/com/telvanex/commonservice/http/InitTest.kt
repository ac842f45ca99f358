package com.telvanex.commonservice.http

import com.amazonaws.services.iot.client.AWSIotMessage
import com.amazonaws.services.iot.client.AWSIotQos
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.model.http.GetContactListRepo
import com.telvanex.commonservice.model.http.NormalResponse
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.modules.http.EncryptManager
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.mqtt.XpTopic
import com.telvanex.commonservice.utils.AESUtil
import com.telvanex.commonservice.utils.Md5Util
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private lateinit var cloud: CloudStandIn

    /**
     * No TestWatch.init here, so the first call in each test meets an uninitialised watch.
     */
    @Before fun setUp() { cloud = TestWatch.setUp() }
    @After fun tearDown() = TestWatch.tearDown()

    private fun contacts() = runBlocking {
        XPHttpServiceExecutor.execute(null, null, FlowableFactory.getFlowable("/v2/contact/list", null, null))
    }

    @Test
    fun theImeiCipherTextDecryptsBack() {
        // The key is the MD5 of the secret, and the IV is its 16 characters from index 8 to 24;
        // decrypting encryptImei's output with them must give back the IMEI.
        val key = Md5Util.md5("secret")
        assertEquals(TestWatch.IMEI, AESUtil.decryptAES(key, key.substring(8, 24), EncryptManager.encryptImei(TestWatch.IMEI, "secret")))
    }

    @Test
    fun bootInitsAndPush1250InitsAgain() {
        // Before init nothing but init goes out: the empty failure at once.
        assertTrue(contacts() is NormalResponse)
        assertTrue(cloud.received.isEmpty())

        // Wi-Fi is up (setUp) and the clock past 1970 (duelNeedInit); BOOT_COMPLETED runs
        // doOnBootCompleted → TokenManager.refreshToken.
        TestWatch.bootWithClockSet()
        // The boot path asks for the status once refreshToken has returned (serverInfo, onInited, iotConfig).
        waitFor("init at boot", 60000) { cloud.received.any { it.path == "/v2/watch/status/get" } }
        assertTrue(WatchStateChangeImpl.watchBaseInfo.inited)
        val info = BaseApplication.serverInfo
        val session = cloud.sessions[info.apiKey]!!
        assertEquals(cloud.baseUrl, info.serverUrl)
        assertEquals(session.apiSecret, info.apiSecret)
        assertEquals(session.secret, info.getImeiSecret(false))
        assertEquals(TestWatch.IMEI, session.imei)
        BaseApplication.iotConfig.run {
            assertEquals("127.0.0.1", ip)
            assertEquals(8883, port)
            assertEquals("watch/${TestWatch.IMEI}", topic)
            assertEquals(TestWatch.IMEI, clientId)
            assertEquals(60000, keepAlive)
        }
        // Calls now go to the server init named, not to the address the client was first built with.
        assertTrue(contacts() is GetContactListRepo)

        // Push 1250: init again with the push id; the watch then signs with the fresh keys.
        val firstKey = info.apiKey
        // xpEt 1250 selects the fresh init, and xpPushId is sent along with that init, which the
        // check below looks for.
        val push = """{"data":{"xpVersion":"1","xpSrc":"s","xpDest":"d","xpEt":"1250","xpTid":"t","xpTm":"0","xpPushId":"p1250"}}"""
        // Hands the payload straight to the subscription's handler, with no broker involved.
        XpTopic("watch/t", AWSIotQos.QOS0).onMessage(AWSIotMessage("watch/t", AWSIotQos.QOS0, push))
        waitFor("init by push", 60000) {
            info.apiKey != firstKey && cloud.sessions[info.apiKey]?.let { it.apiSecret == info.apiSecret && it.secret == info.getImeiSecret(false) } == true
        }
        assertTrue(cloud.received.any { it.path == CloudStandIn.INIT && it.pushId == "p1250" })
        val inits = cloud.received.count { it.path == CloudStandIn.INIT }
        assertTrue(contacts() is GetContactListRepo)
        // An unchanged init count shows the call signed with the new keys was accepted without
        // another 401 and init.
        assertEquals(inits, cloud.received.count { it.path == CloudStandIn.INIT })
    }
}
