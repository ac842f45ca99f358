/*
 * Builds the signed header set for an outgoing OkHttp request. getHeaders chooses the key and
 * secret by request type, using the init constants from Config or the values held in
 * BaseApplication.serverInfo. It then sets Accept/Content-Type or a file-key header. It computes a
 * signature through EncryptManager over the method, date and encoded path, plus either the body
 * text or the file name. Finally it adds locale, time-zone, model and encrypted IMEI headers. A
 * single DateTimeUtil value is both signed and sent as H-Date, so the server sees the same date it
 * verifies.
 */
package com.telvanex.commonservice.modules.http

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.Config
import com.telvanex.commonservice.utils.DateTimeUtil
import com.telvanex.commonservice.utils.Logger
import java.io.File
import java.util.TimeZone
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okio.Buffer

class XPHeaders {

    fun getHeaders(
        type: Int,
        request: Request,
        path: String?
    ): Headers {
        val resultHeaderMap = HashMap<String, String>()
        val dateTime = DateTimeUtil.getDateTime()

        val buffer = Buffer()
        // Copies the body into a local buffer so its text can be signed. The body must be non-null
        // or this throws, even for multimedia requests whose signature never reads the buffer.
        request.body!!.writeTo(buffer)

        val apiKey = when (type) {
            RetrofitFactory.TYPE_INIT->{
                Config.INIT_KEY
            }
            else->{
                BaseApplication.serverInfo.apiKey
            }
        }
        val apiSecret = when (type) {
            RetrofitFactory.TYPE_INIT->{
                Config.INIT_SECRET
            }
            else->{
                BaseApplication.serverInfo.apiSecret
            }
        }

        val contentType = request.body?.contentType()?.toString()?:"application/json; charset=utf-8"
        resultHeaderMap.also{
            when (type) {
                RetrofitFactory.TYPE_MULTIMEDIA->{
                    it["Accept"] = "application/json; charset=utf-8"
                    // For multimedia requests path must be non-null. Its file name without
                    // extension is both sent here and signed below, so /x/a.jpg gives a.
                    it["H-File-Key"] = File(path!!).nameWithoutExtension
                }
                else->{
                    it["Accept"] = contentType
                    it["Content-Type"] = contentType
                }
            }
        }
        val sign = when (type) {
            RetrofitFactory.TYPE_MULTIMEDIA->{

                EncryptManager.encryptMultiMediaSignature(
                    apiSecret,
                    request.method,
                    dateTime,
                    File(path!!).nameWithoutExtension,
                    request.url.encodedPath
                )
            }
            else->{
                // An empty body is signed as null rather than as an empty string.
                EncryptManager.encryptSignature(
                    apiSecret,
                    contentType,
                    request.method,
                    dateTime,
                    if (buffer.size != 0L) buffer.readUtf8() else null,
                    request.url.encodedPath
                )
            }
        }
        Logger.d(TAG, "signature:$sign")


        val language = ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags()
        resultHeaderMap["Accept-Language"] = language
        resultHeaderMap["H-Date"] = dateTime
        resultHeaderMap["H-Vendor"] = "sikey"
        resultHeaderMap["H-Model"] = Config.MODEL
        resultHeaderMap["H-TZ"] = TimeZone.getDefault().id
        resultHeaderMap["H-Type"] = "1"
        // for the init request the caller passes the IMEI secret in place of a path
        resultHeaderMap["H-IMEI"] = EncryptManager.encryptImei(
            Config.IMEI, when (type) {
                RetrofitFactory.TYPE_INIT->{
                    path!!
                }
                else->{
                    BaseApplication.serverInfo.getImeiSecret(false)
                }
            }
        )
        resultHeaderMap["H-Authorization"] = "Open $apiKey:$sign"

        resultHeaderMap + request.headers
        // Headers.Builder.addAll appends rather than replaces. The request's own headers come
        // first, and a name set in both places appears twice.
        return request.headers.newBuilder().addAll(resultHeaderMap.toHeaders()).build()
    }

    companion object {
        private const val TAG = "EncryptManager"
    }

}
