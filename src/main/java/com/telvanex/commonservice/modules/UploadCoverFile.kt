/*
 * Uploads a cover file, using the ordinal of ChatFileType.COVER as its type, and returns
 * FileUploader's response unchanged.
 */
package com.telvanex.commonservice.modules

import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.modules.http.FileUploader

suspend fun uploadCoverFile(coverFilePath: String): BaseResponse<*> =
    FileUploader.execute(ChatFileType.COVER.ordinal, coverFilePath)
