/*
 * Keeps one MQTT client to the AWS IoT endpoint and drives its reconnects. The client is built
 * lazily, from a key store loaded out of the app's assets, the first time connect or disconnect
 * touches it. connect first calls disconnect and waits up to about 5 s for isDisconnected. It then
 * sets retry and keep-alive values, connects, subscribes to the configured topic and may ask the
 * HTTP service for a new session. The client's close and failure callbacks feed isDisconnected and
 * lastDisconnectTime back into this shared state.
 */
package com.telvanex.commonservice.modules.mqtt

import com.amazonaws.services.iot.client.AWSIotConnectionStatus
import com.amazonaws.services.iot.client.AWSIotException
import com.amazonaws.services.iot.client.AWSIotQos
import com.amazonaws.services.iot.client.AWSIotTimeoutException
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.utils.Logger
import io.reactivex.schedulers.Schedulers
import java.security.KeyStore
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AwsIotManager {

    const val TAG = "AwsIotManager"

    /**
     * Created on first access, so the key store is read only when a connect or disconnect first
     * needs the client; Kotlin's default lazy is synchronized, so concurrent coroutines share one
     * instance.
     */
    private val client: MyAWSIotMqttClient by lazy {
        init()
    }

    /**
     * Set true at the start of a connect attempt and cleared only after the client's connect call
     * returns.
     */
    var connecting = false

    /**
     * Handshake flag between disconnect, the close callback and connect's wait loop; connect
     * clears it again after a successful connect.
     */
    var isDisconnected = false

    /**
     * Epoch millis, 0 until a close, failure or successful connect sets it; connect compares
     * against it to decide whether to request a new session.
     */
    var lastDisconnectTime = 0L
    var lastConnectTime = 0L

    /**
     * Picks the key store asset by BaseApplication.isTest() and hands the loaded store, endpoint
     * and client id to the client; an asset or load error is thrown out of the lazy initializer.
     */
    private fun init(): MyAWSIotMqttClient {
        val keyStorePassword: String = "KEYSTORE_PASSWORD"
        //设置key密码
        val keyPassword: String = "KEYSTORE_PASSWORD"
        //获取Java中KeyStore类的实例
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        /** 加载证书 */
        val keyStorePath = if (!BaseApplication.isTest()) {
            "my.keystore"
        } else {
            "test_new.keystore"
        }
        Logger.d(TAG, "seyPath : $keyStorePath")
        val keyStoreInputStream = BaseApplication.globalContext.assets.open(keyStorePath)

        keyStore.load(keyStoreInputStream, keyStorePassword.toCharArray())

        return MyAWSIotMqttClient(
            BaseApplication.iotConfig.ip,
            BaseApplication.iotConfig.clientId,
            keyStore,
            keyPassword
        )
    }

    /**
     * Called from the client's onConnectionClosed; it releases connect's wait loop and stamps the
     * time used for the 24-hour check.
     */
    fun onCloseCallback() {
        isDisconnected = true
        lastDisconnectTime = System.currentTimeMillis()
    }

    /**
     * A failure only stamps the time and leaves isDisconnected unchanged.
     */
    fun onFailureCallback() {
        lastDisconnectTime = System.currentTimeMillis()
    }


    fun connect() {

        val clientId = BaseApplication.iotConfig.clientId
        // Without a client id no coroutine is started and no state changes.
        if (clientId.isNullOrBlank()) {
            return
        }

        @Suppress("EXPERIMENTAL_API_USAGE")
        CoroutineScope(Dispatchers.IO + CoroutineName("MQTT_connect")).launch {
            try {

                connecting = true
                //计算是否超过24小时
                val intervalTime = System.currentTimeMillis() - lastDisconnectTime
                // The limit is 86,400,000 ms. It is computed before disconnect(), so a close
                // callback from that call cannot move lastDisconnectTime first. On the first call
                // the stamp is still 0, so the interval is the full epoch time and a new session
                // is requested.
                val needNewSession = intervalTime > 60 * 60 * 24 * 1000

                Logger.d(TAG, "connect : ${Thread.currentThread()}")

                disconnect()

                //等待
                var j = 0
                // Polls every 100 ms for at most 50 rounds, about 5 s, then goes on even if no
                // close was seen.
                waitCon@ while (!isDisconnected) {
                    if (j >= 5 * 10) break@waitCon
                    delay(100)
                    j++
                }

                client.apply {

                    // Test builds get 3 min − 15 s = 165,000 ms; others get 5 min − 15 s = 285,000
                    // ms.
                    keepAliveInterval = (if (BaseApplication.isTest()) {
                        3
                    } else {
                        5
                    }) * 60 * 1000 - 15 * 1000

                    maxConnectionRetries = Integer.MAX_VALUE
                    //最初连接5秒后重连
                    baseRetryDelay = 5 * 1000
                    //最多5分钟重连一次
                    maxRetryDelay = 5 * 60 * 1000
                    //设置连接超时时间 30秒
                    connectionTimeout = 30 * 1000
                    //设置cleanSession
                    isCleanSession = false

                    //连接
                    connect(10 * 1000, true)
                    connecting = false
                    isDisconnected = false

                    // Both stamps are set to the connect time, so the next 24-hour check measures
                    // from here unless a later close or failure moves lastDisconnectTime.
                    lastDisconnectTime = System.currentTimeMillis()
                    lastConnectTime = System.currentTimeMillis()

                    //距上次断开超过24小时则请求新会话
                    if (needNewSession) {
                        callNewSession()
                    }
                    //订阅主题
                    subscribe(
                        XpTopic(
                            BaseApplication.iotConfig.topic!!,
                            AWSIotQos.QOS0
                        ), 10 * 1000, false
                    )

                }
            } catch (exception: AWSIotException) {
                // Connect and subscribe errors end this attempt with a log line; no retry is
                // scheduled from here.
                Logger.w(TAG, "AWSIotException : {${exception.cause} : ${exception.message} }")
            } catch (exception: AWSIotTimeoutException) {
                Logger.w(TAG, "AWSIot Connect Timeout")
            } finally {
                // Cancels the one-off scope this coroutine was launched in once the attempt ends.
                this.cancel()
            }

        }
    }

    fun disconnect() {


        @Suppress("EXPERIMENTAL_API_USAGE")
        CoroutineScope(Dispatchers.IO + CoroutineName("MQTT_disconnect")).launch {
            Logger.d(TAG, "disconnect")
            if (client.connectionStatus != AWSIotConnectionStatus.DISCONNECTED) {
                try {
                    client.disconnect(10_000, false)
                } catch (exception: AWSIotException) {
                    exception.printStackTrace()
                    Logger.e(TAG, "AWSIotException : ${exception.message}")
                    // The flag is set when disconnect throws, so connect() proceeds instead of
                    // waiting out its 5 s. Otherwise the close callback sets it once the
                    // non-blocking disconnect is done, so connect() does not race the close.
                    isDisconnected = true
                }
            } else {
                // An already disconnected client gets only the flag set, with no disconnect call.
                isDisconnected = true
            }
        }
    }

    private fun callNewSession() {
        // Runs fire-and-forget: the result is ignored and errors are only logged.
        GlobalScope.launch {
            RetrofitFactory.retrofit.invoke().awsSessionNew()
                .flowable
                .subscribeOn(Schedulers.io())
                .subscribe({

                }, {
                    Logger.w("HttpServiceExecutor-awsSessionNew", "error -> ${it.message}")
                })
        }
    }
}
