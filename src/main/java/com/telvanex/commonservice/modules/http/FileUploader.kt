/*
 * Uploads one local file as a multipart request and suspends until the server answers. Without
 * network or before the watch info is initialised, it returns an empty BaseResponse and sends
 * nothing. The request runs on the io scheduler. Its disposable sits in
 * XPHttpServiceExecutor.disposables while the upload is in flight, and the flag in Settings.Global
 * records whether the last upload failed.
 */
package com.telvanex.commonservice.modules.http

import android.provider.Settings

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.NormalResponse
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object FileUploader {

    suspend fun execute(type: Int, path: String) : BaseResponse<*> {
        // Either condition alone skips the request, and the caller receives a bare BaseResponse
        // rather than an error code.
        if (WatchStateChangeImpl.watchBaseInfo.networkType == NetworkType.NETWORK_NO
            || !WatchStateChangeImpl.watchBaseInfo.inited
        ) return BaseResponse<Any>()

        val file = File(path)
        val fileRequestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())   // file include name & real content
        // The form field name is the file name without its extension: "/sdcard/a.mp3" gives the
        // name "a" and the filename "a.mp3".
        val parts = MultipartBody.Builder().addFormDataPart(file.nameWithoutExtension, file.name, fileRequestBody)

        var disposable: Disposable? = null
        return suspendCoroutine<BaseResponse<*>> {
            // Only one part is added, so part(0) is that file, and the path is also passed to
            // build the retrofit instance.
            val flowable = RetrofitFactory.multiMediaRetrofit(path).uploadFile(type, parts.build().part(0)).flowable
            disposable = flowable.subscribeOn(Schedulers.io())
                .subscribe({ repo ->
                    Settings.Global.putInt(BaseApplication.globalContext.contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 0)
                    it.resume(repo)
                }, { throwable ->
                    Settings.Global.putInt(BaseApplication.globalContext.contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 1)
                    Logger.w("HttpServiceExecutor-UploadFile", "error -> ${throwable.message}")
                    // Failures never throw to the caller: they come back as a NormalResponse with
                    // ckError "E000001", so callers must check ckError.
                    NormalResponse().apply { ckError = "E000001" }.let { repo -> it.resume(repo) }
                })
            // addTo is called inside with(XPHttpServiceExecutor), so it resolves against that
            // object and registers the disposable in its shared set.
            with(XPHttpServiceExecutor) { disposable!!.addTo(disposables) }
        }.also {
            // The upload has answered: disposables lets its disposable go.
            XPHttpServiceExecutor.disposables.delete(disposable!!)
        }

    }

}
