/*
 * Generic response whose only field, na, is an untyped value that defaults to null.
 */
package com.telvanex.commonservice.model.http

data class NormalResponse(
    val na: Any? = null
) : BaseResponse<NormalResponse>()
