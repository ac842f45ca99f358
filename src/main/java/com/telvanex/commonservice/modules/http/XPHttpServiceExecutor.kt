/*
 * Runs an Rx response stream as a suspending call and turns repeated failures into a global
 * weak-signal setting. execute returns an empty NormalResponse at once when there is no network,
 * or when the watch is not yet inited and the request is not an InitReq. Otherwise it reports any
 * push id without waiting, subscribes on the IO scheduler and resumes with the response, or with a
 * NormalResponse on error. The three volatile fields are shared by every call: errors raise a
 * count that sets the flag to 1 at three, and successes lower it and clear the flag.
 */
package com.telvanex.commonservice.modules.http

import android.provider.Settings
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.http.BaseRequest
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.FcmResultReq
import com.telvanex.commonservice.model.http.InitReq
import com.telvanex.commonservice.model.http.NormalResponse
import com.telvanex.commonservice.modules.WatchStateChangeImpl
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object XPHttpServiceExecutor {
    const val TAG = "HttpServiceExecutor"
    val disposables = CompositeDisposable()

    suspend fun execute(pushId: String?,
                        request: BaseRequest?,
                        flowable: Flowable<out BaseResponse<*>>?): BaseResponse<*> {
        if (WatchStateChangeImpl.watchBaseInfo.networkType == NetworkType.NETWORK_NO || request !is InitReq && !WatchStateChangeImpl.watchBaseInfo.inited) {
            return NormalResponse()
        }
        pushId?.let {
            reportPushResult(it)
        }

        var disposable: Disposable? = null
        // The subscription is held in disposables while the call is pending and deleted once the
        // coroutine has resumed.
        return suspendCoroutine<BaseResponse<*>> {
            disposable = flowable?.subscribeOn(Schedulers.io())
            ?.subscribe ({ repo ->
                if(netExceptionTimes > 0) {
                    --netExceptionTimes
                }
                val timeStamp = System.currentTimeMillis()
                // Example: after three errors the count is 3. One success drops it to 2, and the
                // flag is cleared only if more than 5 s have passed since the error that opened
                // the window.
                if(netExceptionTimes <= 0 || timeStamp - lastNetExceptionTime > 5000) {
                    netExceptionTimes = 0
                    lastNetExceptionTime = 0
                    firstNetExceptionTime = 0
                    Settings.Global.putInt(BaseApplication.globalContext.contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 0)
                }
                it.resume(repo)
            }, { error ->
                Logger.w(TAG, "error -> ${error.message}")
                val timeStamp = System.currentTimeMillis()
                // An error within 60 s of the window's start adds one. Otherwise a new window
                // starts at count 1. After a success reset, the window start is 0, so the next
                // error always starts a new window.
                if(timeStamp - lastNetExceptionTime <= 60000) {
                    ++netExceptionTimes;
                }else if(timeStamp - firstNetExceptionTime > 5000) {
                    netExceptionTimes = 1
                    lastNetExceptionTime = timeStamp
                    firstNetExceptionTime = timeStamp
                }
                if(netExceptionTimes >= 3) { //弱信号
                    // Capping at 3 bounds how many successes it takes to bring the count back to
                    // 0.
                    netExceptionTimes = 3
                    Settings.Global.putInt(BaseApplication.globalContext.contentResolver, SETTING_GLOBAL_XP_WEAK_SIGNAL_FLAG, 1)
                }
                it.resume(NormalResponse())
            })?.apply { addTo(disposables) }
        }.also {
            // The call has answered: disposables lets its disposable go.
            disposable?.let(disposables::delete)
        }
    }

    @Volatile
    private var netExceptionTimes = 0
    @Volatile
    private var lastNetExceptionTime = 0L
    @Volatile
    private var firstNetExceptionTime = 0L

    /**
     * The report runs without waiting, and its errors are only logged, so they never change
     * execute's result.
     */
    fun reportPushResult(xpPushId: String) {
        GlobalScope.launch {
            RetrofitFactory.retrofit()
                .pushResult(xpPushId, FcmResultReq(0))
                .flowable
                .subscribeOn(Schedulers.io())
                .subscribe( {

                }, { error ->
                    Logger.w(TAG + "-reportPushResult", "error -> ${error.message}")
                })
        }
    }

    /**
     * Registers this subscription with the shared set so execute can later delete it.
     */
    fun Disposable.addTo(c: CompositeDisposable) {
        c.add(this)
    }

}
