/*
 * Turns a raw HTTP body into a BaseResponse by reading three envelope fields, ckTid, ckError and
 * ckMessage, from a JSON object and treating whatever fields remain as the payload of the
 * requested type. The payload is kept as an org.json JSONObject, mapped by Gson, or filled with an
 * empty value when nothing remains. A failure while reading or parsing, including a missing
 * envelope field, comes back as BaseResponse.unknownError instead of an exception.
 */
package com.telvanex.commonservice.modules.http.converter

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.TypeUtil
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import java.lang.reflect.Type

class CustomBodyConverter<T> : Converter<ResponseBody, BaseResponse<T>> {

    companion object {
        const val TAG = "CustomBodyConverter"
    }

    private val type: Type

    constructor(type: Type) {
        this.type = type
    }

    override fun convert(value: ResponseBody): BaseResponse<T> {
        try {
            // string() consumes the body, so it can be read only once; the same text is used for
            // logging and parsing.
            val respString = value.string()
            Logger.e(TAG, "begin convert : $respString")
            val model = BaseResponse<T>()
            val jsonObject = JSONObject(respString)
            // getString throws when a key is missing, which ends in the catch branch; each field
            // is removed so that it does not become part of the payload.
            model.ckTid = jsonObject.getString("ckTid")
            jsonObject.remove("ckTid")
            model.ckError = jsonObject.getString("ckError")
            jsonObject.remove("ckError")
            model.ckMessage = jsonObject.getString("ckMessage")
            jsonObject.remove("ckMessage")
            val result = jsonObject.toString()
            // With no payload left the text is "{}", which takes the empty branch below.
            if (jsonObject.length() != 0 && !TextUtils.isEmpty(result) && !"null".equals(result, true)) {
                // The comparison is exact, so a subclass or a parameterized type goes to the Gson
                // branch.
                if (type == JSONObject::class.java) {
                    model.mData = JSONObject(result) as T
                } else if (type == JsonArray::class.java) {
                    // JsonArray results leave mData unset
                } else {
                    // Gson maps the remaining fields onto the requested type (Gson's own
                    // JsonObject included).
                    model.mData = Gson().fromJson(result, type)
                }
            } else {
                if (TypeUtil.getRawType(type) == String::class.java) {
                    model.mData = "" as T
                } else {
                    // For example, with only the envelope fields present, a String type gives
                    // mData == "", while a List type makes Gson fail on "{}" and the call returns
                    // unknownError.
                    model.mData = Gson().fromJson("{}", type)
                }
            }
            return model
        } catch (e: Exception) {
            return BaseResponse.unknownError(e)
        }
    }
}
