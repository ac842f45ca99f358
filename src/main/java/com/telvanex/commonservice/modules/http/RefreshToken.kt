/*
 * Makes a blocking init call to the server and reduces the outcome to one BaseResponse. The result
 * defaults to a generic failure when the IMEI is empty, the call fails or throws, or the server
 * code differs from the success code. The object also exposes a shared CompositeDisposable and an
 * addTo helper for collecting Rx subscriptions.
 */
package com.telvanex.commonservice.modules.http

import com.telvanex.commonservice.model.Config
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.InitRepo
import com.telvanex.commonservice.model.http.InitReq
import com.telvanex.commonservice.utils.Logger

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RefreshToken {
    private const val TAG = "Init"
    val disposables = CompositeDisposable()

    fun Disposable.addTo(c: CompositeDisposable) {
        c.add(this)
    }

    fun refresh(pushId: String?, initReq: InitReq): BaseResponse<*> {
        // Starts as the failure response and is overwritten only on full success, so every early
        // exit returns it unchanged.
        val result = BaseResponse<InitRepo>("-1", "E000001", "Failure. Failure not specifically defined.", null)
        Logger.d(TAG, "before synchronized")

        if (Config.IMEI.isEmpty()) {
            Logger.e(TAG, "IMEI MISSING DO NOT CONNECT SERVER!!!")
            return result
        }

        try {
            // execute() runs synchronously on the calling thread, so refresh must not be called
            // from a thread that cannot block. The init client is built from initReq.secret on
            // each call.
            val response = RetrofitFactory.initRetrofit(initReq.secret).init(pushId, initReq).execute()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.ckError == "S000001") {
                    result.apply {
                        ckError = response.body()!!.ckError
                        ckMessage = response.body()!!.ckMessage
                        // mData holds the whole response body, not a field inside it.
                        mData = response.body()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(TAG, "Exception when init: ${e.message}")
        }

        return result

    }
}
