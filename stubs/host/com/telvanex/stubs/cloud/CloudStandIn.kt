// Stand-in for the watch's cloud API server: the /v2 HTTP API the app calls, over TLS on loopback.
package com.telvanex.stubs.cloud

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.telvanex.commonservice.model.Config
import com.telvanex.stubs.StandInTls
import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The cloud API as XPHttpService calls it: the init handshake, signed calls (HTTP 401 on a bad or
 * unknown key), the envelope {ckTid, ckError, ckMessage, payload…}, uploads kept under a fid and
 * served back by GET /files/<fid>. Lists come from the public data below, which a test (or the
 * start command's data file) sets; every request is recorded in [received] and by [mockWebServer].
 */
class CloudStandIn : Closeable {
    val mockWebServer = MockWebServer()

    /** Broker handed out by init (awsIot*); null topic / clientId mean "watch/<imei>" / the IMEI. */
    @Volatile var iotHost = "127.0.0.1"
    @Volatile var iotPort = 8883
    @Volatile var iotTopic: String? = null
    @Volatile var iotClientId: String? = null
    @Volatile var iotRegion = "local"
    @Volatile var iotKeepAliveSec = 60
    @Volatile var iotCaCertUrl = ""
    @Volatile var iotCliCertUrl = ""
    @Volatile var iotCliPrivUrl = ""

    // What the server holds. Items are anything Gson writes with the Repo's field names: the app's
    // own model classes (ContactInfo, AlarmInfo, …) or maps.
    @Volatile var contacts: List<Any> = emptyList()
    @Volatile var alarms: List<Any> = emptyList()
    @Volatile var silents: List<Any> = emptyList()
    @Volatile var wifi: List<Any> = emptyList()
    /** Activation data of /v2/watch/status/get (StatusData: id, status, sim). */
    @Volatile var status: Any = mapOf("id" to "", "status" to false, "sim" to 0)
    @Volatile var powerSavingMode = 0
    @Volatile var coin = 0
    @Volatile var tempThreshold: Map<String, Any?> = emptyMap()
    /** WeatherData; null answers /v2/weather/current with a failure. */
    @Volatile var currentWeather: Any? = null
    @Volatile var forecastWeather: List<Any> = emptyList()
    @Volatile var apnUrl = ""
    @Volatile var apnUpdatedTm = 0L
    /** cid → ContentData (/v2/content/get). */
    val contents = ConcurrentHashMap<String, Any>()
    /** msgId → MsgInfo (/v2/chat/msg). */
    val chatMessages = ConcurrentHashMap<String, Any>()
    /**
     * userId → that chat's messages, newest first, as /v2/chat/msg/list pages them (offset, limit);
     * with a msgId anchor only the messages newer than it (those before it here) are paged.
     */
    val msgLists = ConcurrentHashMap<String, List<Any>>()
    /** msgId → MsgState (/v2/chat/msg/state); each message the watch sends gets state 1 here. */
    val msgStates = ConcurrentHashMap<String, Any>()

    class StoredFile(val name: String, val type: Int, val bytes: ByteArray)
    /** fid → uploaded (or put) file, served by GET /files/<fid>. */
    val files = ConcurrentHashMap<String, StoredFile>()

    data class Received(val path: String, val body: String, val code: Int, val pushId: String?, val imei: String?)
    /** Every request, in order of arrival; read it without blocking. */
    val received = CopyOnWriteArrayList<Received>()
    fun bodies(path: String): List<String> = received.filter { it.path == path && it.code == 200 }.map { it.body }

    class Session(val apiKey: String, val apiSecret: String, val secret: String, val imei: String)
    /** apiKey → session handed out by init. */
    val sessions = ConcurrentHashMap<String, Session>()
    /** The IMEI the last init carried. */
    @Volatile var lastImei: String? = null

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val ids = AtomicLong(System.currentTimeMillis())

    val baseUrl: String get() = "https://127.0.0.1:${mockWebServer.port}"
    /** The URL to put in the JVM property commonservice.initUrl (or serverInfo.initUrl). */
    val initUrl: String get() = baseUrl

    fun start(): CloudStandIn = apply {
        mockWebServer.useHttps(StandInTls.serverCertificates.sslSocketFactory(), false)
        mockWebServer.protocols = listOf(Protocol.HTTP_1_1)
        mockWebServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        mockWebServer.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun close() = mockWebServer.shutdown()

    /** The next init is told nothing new, but every key handed out so far now gets HTTP 401. */
    fun revokeKeys() = sessions.clear()

    fun putFile(name: String, bytes: ByteArray, type: Int = 0): String =
        newId().also { files[it] = StoredFile(name, type, bytes) }

    fun fileUrl(fid: String) = "$baseUrl/files/$fid"

    /** Sets the public data above from a JSON object whose keys are their names. */
    @Suppress("UNCHECKED_CAST")
    fun load(json: String) = JsonParser.parseString(json).asJsonObject.entrySet().forEach { (k, v) ->
        val f = javaClass.getDeclaredField(k).apply { isAccessible = true }
        val cur = f.get(this)
        if (cur is MutableMap<*, *>) (cur as MutableMap<Any?, Any?>).putAll(gson.fromJson<Map<Any?, Any?>>(v, f.genericType))
        else f.set(this, gson.fromJson(v, f.genericType))
    }

    private fun newId() = (ids.incrementAndGet()).toString()

    private class Fail(val message: String)

    class Req(val request: RecordedRequest, val json: JsonObject) {
        fun str(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString
        fun int(key: String, default: Int) = json.get(key)?.takeIf { !it.isJsonNull }?.asInt ?: default
    }

    private val ok: (Req) -> Any? = { null }
    private val send: (Req) -> Any? = {
        val id = newId()
        val now = System.currentTimeMillis()
        msgStates[id] = mapOf("msgId" to id, "state" to 1, "create" to now, "update" to now)
        mapOf("msgId" to id)
    }

    private val routes: Map<String, (Req) -> Any?> = mapOf<String, (Req) -> Any?>(
        INIT to ::init,
        UPLOAD to ::upload,
        "/v2/location" to ok, "/v2/location/tracking/status" to ok,
        "/v2/battery/percent" to ok, "/v2/step/count" to ok, "/v2/call/log" to ok, "/v2/etc/sos" to ok,
        "/v2/alarm/list" to { mapOf("data" to alarms) },
        "/v2/silent/list" to { mapOf("data" to silents) },
        "/v2/watch/factory/reset" to ok, "/v2/watch/updateSIM" to ok,
        "/v2/contact/list" to { mapOf("data" to contacts) },
        "/v2/fcm/watch/arrival" to ok, "/v2/fcm/result" to ok, "/v2/fcm/session/new" to ok,
        "/v2/watch/log/save" to { mapOf("logId" to newId()) },
        "/v2/etc/coin/count" to { mapOf("coin" to coin) },
        "/v2/content/get" to { r -> contents[r.str("cid")]?.let { mapOf("data" to it) } ?: Fail("no such content") },
        "/v2/content/download/result" to ok,
        "/v2/watch/status/get" to { mapOf("data" to status) },
        "/v2/watch/status/info" to ok,
        "/v2/watch/temperature/threshold/get" to { tempThreshold },
        "/v2/mode/power/saving/get" to { mapOf("mode" to powerSavingMode) },
        "/v2/mode/power/saving/info" to ok,
        "/v2/watch/network/status/set" to ok, "/v2/watch/power/set" to ok,
        "/v2/watch/wifi/get" to { mapOf("data" to wifi) },
        "/v2/weather/forecast" to { mapOf("data" to forecastWeather) },
        "/v2/weather/current" to { currentWeather?.let { mapOf("data" to it) } ?: Fail("no weather") },
        "/v2/etc/watch/firmware/version" to ok, "/v2/etc/watch/model/set" to ok,
        "/v2/apn/data" to { mapOf("url" to apnUrl, "updatedTm" to apnUpdatedTm) },
        "/v2/chat/msg" to { r -> chatMessages[r.str("msgId")]?.let { mapOf("data" to it) } ?: Fail("no such message") },
        "/v2/chat/msg/list" to { r ->
            val chat = msgLists[r.str("userId")].orEmpty()
            val anchor = chat.indexOfFirst { gson.toJsonTree(it).asJsonObject["msgId"]?.asString == r.str("msgId") }
            val all = if (anchor >= 0) chat.take(anchor) else chat
            mapOf("total" to all.size, "list" to all.drop(r.int("offset", 0)).take(r.int("limit", all.size)))
        },
        "/v2/chat/msg/state" to { r ->
            val wanted = r.json.get("msgIds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            mapOf("data" to (wanted?.mapNotNull { msgStates[it] } ?: msgStates.values.toList()))
        },
        "/v2/chat/msg/read" to ok,
        "/v2/chat/text" to send, "/v2/chat/emoji" to send, "/v2/chat/photo" to send,
        "/v2/chat/voice" to send, "/v2/chat/video" to send,
    )

    private fun init(r: Req): Any {
        val secret = r.str("secret") ?: return Fail("no secret")
        val imei = decryptImei(r.request.getHeader("H-IMEI"), secret) ?: return Fail("bad H-IMEI")
        val session = Session("k" + UUID.randomUUID().toString().replace("-", "").take(16),
            UUID.randomUUID().toString().replace("-", ""), secret, imei)
        sessions[session.apiKey] = session
        lastImei = imei
        val now = System.currentTimeMillis()
        return mapOf(
            "serverIP" to "127.0.0.1:${mockWebServer.port}", "serverPort" to mockWebServer.port,
            "apiKey" to session.apiKey, "apiSecret" to session.apiSecret,
            "secret" to secret, "secretExpireTm" to now / 1000 + 86400,
            "awsIotIP" to iotHost, "awsIotPort" to iotPort,
            "awsIotTopic" to (iotTopic ?: "watch/$imei"), "awsIotRegion" to iotRegion,
            "awsIotClientId" to (iotClientId ?: imei), "awsIotKeepAliveSec" to iotKeepAliveSec,
            "awsIotCaCert" to iotCaCertUrl, "awsIotCliCert" to iotCliCertUrl, "awsIotCliPriv" to iotCliPrivUrl,
            "tm" to now / 1000,
        )
    }

    private fun upload(r: Req): Any {
        val boundary = r.request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return Fail("not multipart")
        MultipartReader(r.request.body.clone(), boundary).use { reader ->
            val part = reader.nextPart() ?: return Fail("no file part")
            val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1).orEmpty()
            val type = r.request.requestUrl?.queryParameter("type")?.toIntOrNull() ?: 0
            return mapOf("fid" to putFile(name, part.body.readByteArray(), type))
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val body = request.body.clone().readUtf8()
        val pushId = request.getHeader("H-Push-ID")
        fun reply(code: Int, imei: String? = null, text: String = "") = MockResponse().setResponseCode(code)
            .also { received += Received(path, body, code, pushId, imei) }
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(text)

        if (request.method == "GET" && path.startsWith("/files/")) {
            val file = files[path.removePrefix("/files/")] ?: return reply(404)
            return reply(200).setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(file.bytes))
        }
        val route = routes[path] ?: return reply(404)

        // H-Authorization: "Open <apiKey>:<hmac>", the init call signed with the init pair.
        val (key, sign) = request.getHeader("H-Authorization")?.removePrefix("Open ")?.split(":", limit = 2)
            ?.takeIf { it.size == 2 } ?: return reply(401)
        val session = if (path == INIT) null else sessions[key] ?: return reply(401)
        val apiSecret = if (path == INIT) (Config.INIT_SECRET.takeIf { key == Config.INIT_KEY } ?: return reply(401))
            else session!!.apiSecret
        val date = request.getHeader("H-Date").orEmpty()
        val content = when {
            request.method == "GET" || request.method == "DELETE" -> "${request.method}\n$date\n$path"
            path == UPLOAD -> "${request.method}\n${md5(request.getHeader("H-File-Key").orEmpty())}\n$date\n$path"
            else -> "${request.method}\n${if (body.isEmpty()) "" else md5(body)}\n${request.getHeader("Content-Type")}\n$date\n$path"
        }
        if (hmacSha256(apiSecret, content) != sign) return reply(401)

        val json = body.takeIf { it.trimStart().startsWith("{") }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val imei = session?.let { decryptImei(request.getHeader("H-IMEI"), it.secret) }
        val result = route(Req(request, json))
        val envelope = JsonObject().apply {
            addProperty("ckTid", url.queryParameter("tid") ?: System.currentTimeMillis().toString())
            addProperty("ckError", if (result is Fail) "E000001" else "S000001")
            addProperty("ckMessage", if (result is Fail) result.message else "Success")
            if (result != null && result !is Fail) gson.toJsonTree(result).asJsonObject.entrySet().forEach { (k, v) -> add(k, v) }
        }
        return reply(200, imei ?: (if (path == INIT) lastImei else null), envelope.toString())
    }

    companion object {
        const val INIT = "/v2/init"
        const val UPLOAD = "/v2/file/upload"

        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        fun hmacSha256(key: String, content: String): String = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            doFinal(content.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /** H-IMEI: Base64 of AES/CBC/PKCS5 with key md5hex(secret), iv md5hex[8:24]. */
        fun decryptImei(header: String?, secret: String): String? = runCatching {
            val k = md5(secret)
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(k.toByteArray(), "AES"), IvParameterSpec(k.substring(8, 24).toByteArray()))
                String(doFinal(Base64.getDecoder().decode(header!!)))
            }
        }.getOrNull()
    }
}
