/*
 * Unwraps Retrofit responses that carry a BaseResponse into a stream for a single downstream
 * observer. BodyObserver passes a body on only when the HTTP status is successful and ckError is
 * "S000001". Any other body becomes a DadaThrowable holding the code and message, and a missing
 * body becomes an HttpException. Before each of these errors the terminated flag is set, so the
 * upstream's later onComplete cannot reach the observer and a later onError goes to RxJavaPlugins.
 * The code "E100015" also starts a coroutine that calls factoryRest and then
 * WatchPowerHelper.doReset.
 */
package com.telvanex.commonservice.modules.http.converter

import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.modules.http.RetrofitFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.utils.WatchPowerHelper
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Response

class CustomBodyObservable<T> : Observable<T> {

    companion object {
        const val TAG = "CustomBodyObservable"
    }

    private val responseObservable: Observable<Response<BaseResponse<T>>>

    constructor(upstream: Observable<Response<BaseResponse<T>>>) {
        this.responseObservable = upstream
    }

    override fun subscribeActual(observer: Observer<in T>) {
        // Each subscription wraps the observer in its own BodyObserver, so each subscriber has its
        // own terminated flag.
        responseObservable.subscribe(BodyObserver(observer))
    }

    internal class BodyObserver<R> : Observer<Response<BaseResponse<R>>> {

        private val observer: Observer<in R>
        private var terminated: Boolean = false

        constructor(observer: Observer<in R>) {
            this.observer = observer
        }

        override fun onSubscribe(disposable: Disposable) {
            observer.onSubscribe(disposable)
        }

        override fun onNext(response: Response<BaseResponse<R>>) {
            val body = response.body()
            if (null != body) {
//                当ckError==S000001,返回success
                if (response.isSuccessful && body.ckError.equals("S000001")) {
                    // The whole BaseResponse is emitted, cast to R; the cast is unchecked because
                    // R is erased.
                    observer.onNext((body as R)!!)
                } else {
                    val apiErrorCode = body.ckError
                    val apiErrorMessage = body.ckMessage
                    // As below: the upstream's own onComplete must not follow this error.
                    terminated = true
                    observer.onError(DadaThrowable(apiErrorCode, apiErrorMessage))

                    // E100015: call factoryRest, then reset the watch
                    if ("E100015".equals(apiErrorCode)) {
                        // GlobalScope is not tied to this stream, so the reset keeps running after
                        // the observer has received the error or has been disposed.
                        GlobalScope.launch {
                            val flowable = RetrofitFactory.retrofit.invoke().factoryRest(null).flowable
                            XPHttpServiceExecutor.execute(null, null, flowable)
                            WatchPowerHelper.doReset()
                        }
                    }
                }
            } else {
                terminated = true
                val httpException = HttpException(response)
                observer.onError(httpException)
            }
        }

        override fun onComplete() {
            if (!terminated) {
                observer.onComplete()
            }
        }

        override fun onError(throwable: Throwable) {
            if (!terminated) {
                observer.onError(throwable)
            } else {
                // The observer has already received an error, so this one is wrapped and handed to
                // the global RxJava handler.
                val broken = AssertionError("This should never happen! Report as a bug with the full stacktrace.")
                broken.initCause(throwable)
                RxJavaPlugins.onError(broken)
            }
        }
    }

    class DadaThrowable : Throwable {
        private val apiErrorCode: String?
        private val apiErrorMessage: String?
        val ckError: String?
        val ckMessage: String?

        constructor(apiErrorCode: String? = "E000001", apiErrorMessage: String? = "Failure. Failure not specifically defined.") : super() {
            this.apiErrorCode = apiErrorCode
            this.apiErrorMessage = apiErrorMessage
            this.ckError = apiErrorCode
            this.ckMessage = apiErrorMessage
        }

        /**
         * Built from the two private copies; with the default arguments it reads "E000001, reason
         * : Failure. Failure not specifically defined."
         */
        override val message: String
            get() = "$apiErrorCode, reason : $apiErrorMessage"
    }
}
