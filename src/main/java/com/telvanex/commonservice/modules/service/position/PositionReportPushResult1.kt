package com.telvanex.commonservice.modules.service.position

import com.telvanex.commonservice.model.http.FcmResultReq
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.utils.Logger

import io.reactivex.schedulers.Schedulers

/**
 * Fire-and-forget: sends result code 0 for the push id on the IO scheduler. Failures are only
 * logged and never reach the caller.
 */
fun reportPushResult(xpPushId: String) {
    RetrofitFactory.retrofit().pushResult(xpPushId, FcmResultReq(0)).flowable
        .subscribeOn(Schedulers.io()).subscribe({
            // success response is ignored
        }) { throwable: Throwable ->
            Logger.w(
                "HttpServiceExecutor-reportPushResult",
                "error -> " + throwable.message
            )
        }
}
