/*
 * Builds Retrofit services for the API on OkHttp clients configured per request type, plus a
 * separate client that reports download progress. Callers use the lambda properties, which pass a
 * type and an optional string to factory. factory picks the base URL from
 * BaseApplication.serverInfo or from that string, builds a client whose interceptor adds headers
 * and a timestamp, and stores the result in a four-slot array indexed by type. On a 401 the
 * interceptor calls TokenManager.refreshToken, which can rewrite serverInfo.serverUrl, so the next
 * normal call builds a new Retrofit for the new address.
 */
package com.telvanex.commonservice.modules.http

import android.annotation.SuppressLint
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.modules.callbacks.ProgressListener
import com.telvanex.commonservice.modules.http.converter.RespAdapterFactory
import com.telvanex.commonservice.modules.http.converter.RespConvertFactory
import com.telvanex.commonservice.modules.http.download.ProgressResponseBody
import com.telvanex.commonservice.utils.Logger
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@SuppressLint("CheckResult")
object RetrofitFactory {
    private const val TAG = "RetrofitFactory"
    private const val TAG_AUTHORIZATION = "AuthorizationInterceptor"
    const val TYPE_INIT = 0 //初始化请求类型
    const val TYPE_NORMAL = 1
    const val TYPE_MULTIMEDIA = 2
    const val TYPE_CALLBACK = 3 //回调类型
    /**
     * Indexed by the TYPE_ constants 0 to 3, so its size must match their count.
     */
    private var retrofits = arrayOfNulls<Retrofit>(4)

    /**
     * The string is only passed to XPHeaders as the header parameter; the base URL comes from
     * serverInfo.initUrl.
     */
    val initRetrofit: (String) -> XPHttpService = { imeiSecret ->
        factory(TYPE_INIT, imeiSecret).create(XPHttpService::class.java)
    }

    val retrofit: () -> XPHttpService = {
        factory(TYPE_NORMAL, null).create(XPHttpService::class.java)
    }

    /**
     * The file string is only used for headers; this type also gets a 120-second write timeout
     * instead of 10.
     */
    val multiMediaRetrofit: (String) -> XPHttpService = { file ->
        factory(TYPE_MULTIMEDIA, file).create(XPHttpService::class.java)
    }

    /**
     * Builds a new client and Retrofit on every call and caches neither; requests made through it
     * get no added headers and no 401 refresh, only logging and progress reporting.
     */
    val downloadRetrofit: (ProgressListener) -> XPHttpService = { progressListener ->
        Retrofit.Builder()
            .baseUrl("https://images-bucket.example/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(getDownloadClient(progressListener))
            .build()
            .create(XPHttpService::class.java)
    }

    fun getCbRetrofit(url: String): Retrofit {
        // url is both the base URL and the header parameter, so it must be a valid HTTP(S) URL or
        // building fails.
        return factory(TYPE_CALLBACK, url)
    }

    private fun getDownloadClient(progressListener: ProgressListener): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(ProgressInterceptor(progressListener))
            .build()
    }

    class ProgressInterceptor(private val listener: ProgressListener) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Only the body is swapped for a ProgressResponseBody tied to the listener; the status
            // code and headers pass through unchanged.
            val response = chain.proceed(chain.request())
            return response.newBuilder()
                .body(ProgressResponseBody(response.body!!, listener))
                .build()
        }
    }

    // Only TYPE_NORMAL instances are reused, while the server URL is unchanged (init sets it);
    // the other types are rebuilt on every call
    private fun factory(type: Int, param: String?): Retrofit {
        val retrofit = retrofits[type]
        if (retrofit != null && type != TYPE_CALLBACK && type != TYPE_INIT && type != TYPE_MULTIMEDIA
            && retrofit.baseUrl() == BaseApplication.serverInfo.serverUrl.toHttpUrl()) {
            return retrofit
        }
        val client = okHttpClient(type, param)
        val baseUrl = when (type) {
            TYPE_INIT -> BaseApplication.serverInfo.initUrl
            TYPE_CALLBACK -> param!!
            else -> BaseApplication.serverInfo.serverUrl
        }
        val newRetrofit = initRetrofit(client, baseUrl)
        // Types that are never reused still overwrite their slot; only the TYPE_NORMAL slot is
        // ever read back.
        retrofits[type] = newRetrofit
        return newRetrofit
    }

    private fun initRetrofit(
        okHttpClient: OkHttpClient,
        baseUrl: String
    ): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addCallAdapterFactory(RespAdapterFactory())
            .addConverterFactory(RespConvertFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    private val okHttpClient = { type: Int, param: String? ->
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(15, TimeUnit.SECONDS)
        builder.readTimeout(15, TimeUnit.SECONDS)
        builder.writeTimeout(if (type == TYPE_MULTIMEDIA) 120L else 10L, TimeUnit.SECONDS)
        builder.addInterceptor(requestInterceptor(type, param))
        builder.addInterceptor(loggingInterceptor())
        builder.connectionPool(ConnectionPool(3, 30, TimeUnit.SECONDS))
        builder.dispatcher(dispatcher())
        builder.build()
    }

    // Adds headers and a timestamp query parameter; on 401 refreshes the token and retries once
    private val requestInterceptor: (Int, String?) -> Interceptor = { type, param ->
        Interceptor { chain ->
            val request = chain.request()
            var newRequest: Request? = request.newBuilder().run {
                // headers() replaces the whole header set with the headers XPHeaders builds from
                // the original request, the type and param.
                headers(XPHeaders().getHeaders(type, request, param))
                url(request.url.newBuilder().addQueryParameter("tid", System.currentTimeMillis().toString()).build())
                build()
            }
            var proceed = chain.proceed(newRequest!!)
            // Init requests return even a 401 unchanged; every other type gets at most one refresh
            // and retry.
            if (type != TYPE_INIT && proceed.code == 401) {
                Logger.w(TAG_AUTHORIZATION, "http 401, refresh!!!")
                newRequest = null
                // The refresh runs synchronously on this OkHttp thread, and concurrent 401s queue
                // on the synchronized method.
                val refreshResult = TokenManager.refreshToken(null)
                if (refreshResult) {
                    // The retry is rebuilt from the original request, not from the first one, so
                    // its headers are built after the refresh and it carries only one new tid.
                    newRequest = request.newBuilder().run {
                        headers(XPHeaders().getHeaders(type, request, param))
                        url(request.url.newBuilder().addQueryParameter("tid", System.currentTimeMillis().toString()).build())
                        build()
                    }
                }
                // If the refresh failed, newRequest is still null and the original 401 is
                // returned.
                newRequest?.apply {
                    // The 401 is dropped for the retry, so its body is closed first.
                    proceed.close()
                    proceed = chain.proceed(this)
                }
            }
            // The retried response is returned as it is, even if it is another 401.
            proceed
        }
    }

    private val loggingInterceptor: () -> HttpLoggingInterceptor = {
        HttpLoggingInterceptor { message -> Logger.d(TAG, message) }.apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    private val dispatcher: () -> Dispatcher = {
        val threadPool = Executors.newFixedThreadPool(5)
        val dispatcher = Dispatcher(threadPool)
        dispatcher.maxRequests = 3
        dispatcher.maxRequestsPerHost = 3
        dispatcher
    }
}
