/*
 * Adapts a Retrofit Call to an RxJava Observable. Each subscription wraps its own clone in a
 * CallDisposable and hands it to onSubscribe. The code checks isDisposed before every signal, so
 * nothing reaches a disposed observer. An error thrown by onComplete or by onError goes to
 * RxJavaPlugins instead of the observer.
 */
package com.telvanex.commonservice.modules.http.converter

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins
import retrofit2.Call
import retrofit2.Response

/**
 * Runs a clone of the call synchronously on the subscribing thread and emits its Response once.
 * Disposing cancels the call.
 */
class CallExecuteObservable<T> : Observable<Response<T>> {

    private val originalCall: Call<T>

    constructor(originalCall: Call<T>) {
        this.originalCall = originalCall
    }

    override fun subscribeActual(observer: Observer<in Response<T>>) {
        // A Call can be executed only once, so each subscriber gets its own clone.
        val call = originalCall.clone()
        val disposable = CallDisposable(call)
        observer.onSubscribe(disposable)
        // The observer can dispose inside onSubscribe. In that case the call is never executed.
        if (disposable.isDisposed) {
            return
        }

        // terminated is set just before onComplete. If onComplete itself throws, the error is not
        // sent as a second terminal event.
        var terminated = false
        try {
            val response = call.execute()
            if (!disposable.isDisposed) {
                observer.onNext(response)
            }
            if (!disposable.isDisposed) {
                terminated = true
                observer.onComplete()
            }
        } catch (t: Throwable) {
            // Fatal errors such as VirtualMachineError are rethrown here instead of being
            // delivered.
            Exceptions.throwIfFatal(t)
            if (terminated) {
                RxJavaPlugins.onError(t)
            } else if (!disposable.isDisposed) {
                try {
                    observer.onError(t)
                } catch (inner: Throwable) {
                    Exceptions.throwIfFatal(inner)
                    RxJavaPlugins.onError(CompositeException(t, inner))
                }
            }
        }
    }

    private class CallDisposable(private val call: Call<*>) : Disposable {
        /**
         * Volatile because dispose may run on another thread while execute blocks the subscribing
         * thread.
         */
        @Volatile
        private var disposed = false

        override fun dispose() {
            disposed = true
            call.cancel()
        }

        override fun isDisposed(): Boolean = disposed
    }
}
