package com.telvanex.commonservice.modules.http.converter

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Serves service methods declared to return CustomFlowable<X>; X is the type the converter
 * produces. Other return types (Call, Flowable, ...) are left to the other factories.
 */
class RespAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != CustomFlowable::class.java || returnType !is ParameterizedType) {
            return null
        }
        return CustomCallAdapter<Any>(getParameterUpperBound(0, returnType))
    }
}
