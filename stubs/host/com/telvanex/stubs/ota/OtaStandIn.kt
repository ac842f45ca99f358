// Stand-in for the maker's update server: the OTA check, the report and the firmware download, plain HTTP on loopback.
package com.telvanex.stubs.ota

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The update server as the OTA SDK (com.quatelix) calls it, on 127.0.0.1:[port] (0: any free port):
 * - POST /check: the FUMO-REQ JSON of OtaSession. While [firmware] is set and the watch does not
 *   run [version] already (swv), the reply offers it as OtaSession parses it, numbers as strings:
 *   {"code":"1500","pdl":"1","fw":{key, correlator, objecturi (GET /fw/<key>.zip here),
 *   objectsize, toversion, icv, autodl, force, remindtype, brief, exect}}; else {"code":"1500"}
 *   (no update).
 * - POST /report: the NOTIFY-FUMO-REQ JSON; status.code goes to [reports]; reply {"code":"1500"}.
 * - GET /fw/<name>: the firmware; "Range: bytes=N-[M]" gets 206 with Content-Range (M is clamped
 *   to the last byte, as HTTP says), else (or with [ignoreRange]) 200.
 * Requests are recorded ([checks], [reports], [downloads]). One thread per connection, each
 * answered with Connection: close.
 */
class OtaStandIn(private val port: Int = 0) : Closeable {
    /** The firmware offered and served; null: no update. */
    @Volatile var firmware: ByteArray? = null
    @Volatile var version = "W1.1"
    @Volatile var key = "fw-w11"
    @Volatile var correlator = "corr-1"
    /** 1: download on Wi-Fi, 2: on any network (forced), other: ask the user. */
    @Volatile var autodl = 1
    @Volatile var force = 0
    @Volatile var remindtype = 0
    /** Install hours (exect_h, with every weekday as exect_w); empty: no install window. */
    @Volatile var installHours: List<Int> = emptyList()
    /** Set: the next firmware body goes out with its first byte flipped. */
    @Volatile var corruptNext = false
    /** Set: the next firmware body stops after this many bytes until [release], then the connection is reset (a lost link). */
    @Volatile var cutAfter: Int? = null
    /** False: a body held at [cutAfter] ends with an orderly close instead (the stream just ends early). */
    @Volatile var resetCut = true
    /** Set: Range is ignored, each firmware GET gets the whole file (200). */
    @Volatile var ignoreRange = false
    /** Set: check replies wait until it is counted down. */
    @Volatile var holdChecks: CountDownLatch? = null

    /** Bodies of POST /check. */
    val checks = CopyOnWriteArrayList<String>()
    /** status.code of each POST /report. */
    val reports = CopyOnWriteArrayList<Int>()
    /** The Range header of each firmware GET ("" without). */
    val downloads = CopyOnWriteArrayList<String>()

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val cut = CountDownLatch(1)

    val baseUrl: String get() = "http://127.0.0.1:${server.localPort}"
    val checkUrl: String get() = "$baseUrl/check"
    val reportUrl: String get() = "$baseUrl/report"

    fun start(): OtaStandIn = apply {
        thread(isDaemon = true, name = "ota-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    /** Lets a firmware body held at [cutAfter] go on to its reset. */
    fun release() = cut.countDown()

    override fun close() {
        release()
        server.close()
    }

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val request = readLine(input)?.split(" ") ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val out = socket.getOutputStream()
        if (headers["expect"].equals("100-continue", true)) out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
        var read = 0
        while (read < body.size) {
            val n = input.read(body, read, body.size - read)
            if (n < 0) return
            read += n
        }
        val path = request.getOrElse(1) { "/" }.substringBefore('?')
        when {
            request[0] == "POST" && path == "/check" -> {
                checks.add(String(body))
                holdChecks?.await(60, TimeUnit.SECONDS)
                val swv = JsonParser.parseString(String(body)).asJsonObject["swv"]?.asString
                respond(out, 200, "application/json", checkReply(swv).toString().toByteArray())
            }
            request[0] == "POST" && path == "/report" -> {
                reports.add(JsonParser.parseString(String(body)).asJsonObject["status"].asJsonObject["code"].asInt)
                respond(out, 200, "application/json", """{"code":"1500"}""".toByteArray())
            }
            request[0] == "GET" && path.startsWith("/fw/") && firmware != null -> sendFirmware(socket, out, headers["range"])
            else -> respond(out, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun checkReply(swv: String?) = JsonObject().apply {
        addProperty("code", "1500")
        val fw = firmware?.takeIf { swv != version } ?: return@apply
        addProperty("pdl", "1")
        add("fw", JsonObject().apply {
            addProperty("key", key)
            addProperty("correlator", correlator)
            addProperty("objecturi", "$baseUrl/fw/$key.zip")
            addProperty("objectsize", fw.size.toString())
            addProperty("toversion", version)
            addProperty("icv", md5(fw))
            addProperty("autodl", autodl.toString())
            addProperty("force", force.toString())
            addProperty("remindtype", remindtype.toString())
            addProperty("brief", "Firmware $version")
            if (installHours.isNotEmpty()) add("exect", JsonObject().apply {
                add("exect_w", JsonArray().apply { (1..7).forEach { add(it.toString()) } })
                add("exect_h", JsonArray().apply { installHours.forEach { add(it.toString()) } })
            })
        })
    }

    private fun sendFirmware(socket: Socket, out: OutputStream, range: String?) {
        val fw = firmware!!.copyOf()
        downloads.add(range ?: "")
        if (corruptNext) {
            corruptNext = false
            fw[0] = (fw[0].toInt() xor 0xff).toByte()
        }
        var start = 0
        var end = fw.size - 1
        val match = range?.takeUnless { ignoreRange }?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        if (match != null) {
            start = match.groupValues[1].toInt()
            match.groupValues[2].takeIf { it.isNotEmpty() }?.let { end = minOf(it.toInt(), fw.size - 1) }
            if (start >= fw.size || start > end) {
                respond(out, 416, "text/plain", ByteArray(0), "Content-Range: bytes */${fw.size}\r\n")
                return
            }
        }
        val part = fw.copyOfRange(start, end + 1)
        val status = if (match != null) 206 else 200
        val extra = if (match != null) "Content-Range: bytes $start-$end/${fw.size}\r\n" else ""
        val cutAt = cutAfter
        if (cutAt == null || cutAt >= part.size) {
            respond(out, status, "application/zip", part, extra)
            return
        }
        cutAfter = null
        out.write(head(status, "application/zip", part.size, extra))
        out.write(part, 0, cutAt)
        out.flush()
        cut.await(60, TimeUnit.SECONDS)
        if (resetCut) socket.setSoLinger(true, 0) // close with a reset, as a dropped link looks to the client
    }

    private fun head(status: Int, type: String, length: Int, extra: String) =
        ("HTTP/1.1 $status ${if (status < 300) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
            "Content-Length: $length\r\n${extra}Connection: close\r\n\r\n").toByteArray()

    private fun respond(out: OutputStream, status: Int, type: String, body: ByteArray, extra: String = "") {
        out.write(head(status, type, body.size, extra))
        out.write(body)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.size() == 0) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.write(c)
        }
    }
}
