// Stand-in for the watch's cloud MQTT broker (AWS IoT): Moquette over TLS on loopback, device certificates only.
package com.telvanex.stubs.broker

import com.google.gson.Gson
import com.telvanex.stubs.StandInTls
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectMessage
import io.moquette.interception.messages.InterceptConnectionLostMessage
import io.moquette.interception.messages.InterceptDisconnectMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.moquette.interception.messages.InterceptUnsubscribeMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContextBuilder
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The broker AwsIotManager connects to: MQTT over TLS on 127.0.0.1:[port]. The stock SDK always
 * dials ssl://<iotConfig.ip>:8883 (AbstractAwsIotClient.port is fixed; "host:port" is not parsed),
 * so the app needs the default port. The server certificate is [StandInTls]'s; a client must show
 * a certificate from one of [DEFAULT_KEYSTORES] (PKCS12, password KEYSTORE_PASSWORD, as aapt.sh makes
 * them). Anything goes after that: any client id, username, topic. State is in memory only.
 */
class BrokerStandIn : Closeable {
    val port = 8883
    private var server: Server? = null
    private var dataDir: File? = null

    /** Client ids connected now (by the CONNECT/DISCONNECT/connection-lost interceptions). */
    val connected: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Client id → topic filters it is subscribed to. */
    val subscriptions = ConcurrentHashMap<String, MutableSet<String>>()

    private val recorder = object : AbstractInterceptHandler() {
        override fun getID() = "BrokerStandIn"
        override fun onConnect(msg: InterceptConnectMessage) { connected += msg.clientID }
        override fun onDisconnect(msg: InterceptDisconnectMessage) { connected -= msg.clientID }
        override fun onConnectionLost(msg: InterceptConnectionLostMessage) { connected -= msg.clientID }
        override fun onSubscribe(msg: InterceptSubscribeMessage) {
            subscriptions.getOrPut(msg.clientID) { ConcurrentHashMap.newKeySet() } += msg.topicFilter
        }
        override fun onUnsubscribe(msg: InterceptUnsubscribeMessage) {
            subscriptions[msg.clientID]?.remove(msg.topicFilter)
        }
        override fun onSessionLoopError(error: Throwable) = error.printStackTrace()
    }

    fun start(): BrokerStandIn {
        StandInTls.install()
        val dir = Files.createTempDirectory("standin-broker").toFile().also { dataDir = it }
        val props = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "disabled")
            setProperty("ssl_port", port.toString())
            setProperty("need_client_auth", "true")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("data_path", dir.absolutePath)
            setProperty("telemetry_enabled", "false")
        }
        val held = StandInTls.heldCertificate
        val sslContext = SslContextBuilder.forServer(held.keyPair.private, held.certificate)
            .trustManager(*deviceCertificates().toTypedArray())
            .clientAuth(ClientAuth.REQUIRE)
            .build()
        server = Server().apply {
            startServer(MemoryConfig(props), listOf(recorder), { sslContext }, null, null)
        }
        return this
    }

    fun stop() {
        server?.stopServer()
        server = null
        dataDir?.deleteRecursively()
        dataDir = null
        connected.clear()
        subscriptions.clear()
    }

    override fun close() = stop()

    /** The certificates of the device keys in [DEFAULT_KEYSTORES] that exist. */
    fun deviceCertificates(): List<X509Certificate> = DEFAULT_KEYSTORES.filter { it.isFile }.flatMap { file ->
        val ks = KeyStore.getInstance("PKCS12")
        file.inputStream().use { ks.load(it, KEYSTORE_PASSWORD.toCharArray()) }
        ks.aliases().toList().mapNotNull { ks.getCertificate(it) as? X509Certificate }
    }.also { require(it.isNotEmpty()) { "no device keystore among $DEFAULT_KEYSTORES (run aapt.sh)" } }

    /** Sends [json] to everyone subscribed to [topic] (QoS 0, as the app subscribes). */
    fun publish(topic: String, json: String) {
        val msg = MqttMessageBuilders.publish()
            .topicName(topic)
            .qos(MqttQoS.AT_MOST_ONCE)
            .retained(false)
            .payload(Unpooled.copiedBuffer(json.toByteArray(Charsets.UTF_8)))
            .build()
        checkNotNull(server) { "broker not started" }.internalPublish(msg, "BrokerStandIn")
    }

    /** Publishes [pushJson] for event [xpEt]; returns the push id it used. */
    fun push(topic: String, xpEt: Int, xpPushId: String = UUID.randomUUID().toString(), data: Map<String, Any?> = emptyMap()): String {
        publish(topic, pushJson(xpEt, xpPushId, data))
        return xpPushId
    }

    companion object {
        const val KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD"

        /** aapt.sh's device keystores; the folder is `standin.assets` or target/assets. */
        val DEFAULT_KEYSTORES: List<File>
            get() = File(System.getProperty("standin.assets", "target/assets")).let { dir ->
                listOf(File(dir, "my.keystore"), File(dir, "test_new.keystore"))
            }

        private val gson = Gson()

        /**
         * A push as XpTopic parses it: BaseMessage {"data": PushData}. [data] adds or overrides
         * PushData fields (msgId, msgIds, cid, xpCb, mData …); a null value drops the field.
         */
        fun pushJson(xpEt: Int, xpPushId: String = UUID.randomUUID().toString(), data: Map<String, Any?> = emptyMap()): String {
            val now = System.currentTimeMillis().toString()
            val fields = linkedMapOf<String, Any?>(
                "xpVersion" to "2", "xpSrc" to "server", "xpDest" to "watch", "xpEt" to xpEt.toString(),
                "xpTid" to now, "xpTm" to now, "xpPushId" to xpPushId,
            )
            fields.putAll(data)
            return gson.toJson(mapOf("data" to fields.filterValues { it != null }, "background" to false))
        }
    }
}
