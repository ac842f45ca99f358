/*
 * Adapts each Retrofit call that returns a BaseResponse into a CustomFlowable.
 * CallExecuteObservable runs the call, CustomBodyObservable unwraps the body, and the resulting
 * Flowable keeps only the latest item under backpressure. responseType gives Retrofit the
 * constructor's type for choosing the body converter.
 */
package com.telvanex.commonservice.modules.http.converter

import com.telvanex.commonservice.model.http.BaseResponse
import io.reactivex.BackpressureStrategy
import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

/**
 * rxJava CallAdapter
 */
class CustomCallAdapter<R> : CallAdapter<BaseResponse<R>, Any> {

    private var type: Type

    constructor(type: Type) {
        this.type = type
    }

    override fun adapt(call: Call<BaseResponse<R>>): Any {
        //执行请求的Observable
        val callExecuteObservable = CallExecuteObservable(call)

        //将原始的body包装为数据的Observable
        val customBodyObservable = CustomBodyObservable(callExecuteObservable)

        //  支持背压的 Flowable
        val flowable = customBodyObservable.toFlowable(BackpressureStrategy.LATEST)
        return CustomFlowable(flowable)
    }

    override fun responseType(): Type {
        return type
    }
}
