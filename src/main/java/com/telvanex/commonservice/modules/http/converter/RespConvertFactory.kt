package com.telvanex.commonservice.modules.http.converter

import com.telvanex.commonservice.model.http.BaseResponse
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Parses every response with CustomBodyConverter. Each Repo extends BaseResponse<Self>, so the
 * parsed payload (mData) is itself a BaseResponse: it gets the envelope and is returned in place of
 * the wrapper, and callers receive the declared type (GetContactListRepo, InitRepo, ...). A failed
 * parse, or a payload that is no BaseResponse, returns the wrapper.
 */
class RespConvertFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val converter = CustomBodyConverter<Any>(type)
        return Converter<ResponseBody, BaseResponse<*>> { value ->
            val model = converter.convert(value)
            (model.mData as? BaseResponse<*>)?.apply {
                ckTid = model.ckTid
                ckError = model.ckError
                ckMessage = model.ckMessage
            } ?: model
        }
    }
}
